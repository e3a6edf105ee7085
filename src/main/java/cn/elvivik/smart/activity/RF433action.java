package cn.elvivik.smart.activity;

/**
 * Holder of parallel arrays: picture names, numbers and on/off states.
 */
class RF433action {

	String PicName[];// 图片名字
	int ID[];// 序号
	boolean ONOFF[];// 开关状态

}
