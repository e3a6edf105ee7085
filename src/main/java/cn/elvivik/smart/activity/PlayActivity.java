/*
 * The camera screen unchanged, inflated from the play layout.
 */
package cn.elvivik.smart.activity;

import cn.elvivik.smart3.R;

//监控已打开时摄像头按钮进入的界面：已选摄像头的同一画面
public class PlayActivity extends CameraActivity {
	@Override
	protected int getLayout() {
		return R.layout.play;
	}
}
