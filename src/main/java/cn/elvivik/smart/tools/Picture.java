/*
 * Package-private pair of a title and an image resource id, set through either constructor or the
 * setters and read back unchanged.
 */
package cn.elvivik.smart.tools;

class Picture {
    private String title;//图片的标题
    private int imageId;//图片的资源ID
    public Picture(){

    }
    public  Picture(String title, int imageId)
    {
        this.title = title;
        this.imageId = imageId;
    }
    public void SetTitle(String title)
    {
        this.title = title;
    }
    public void SetImageid(int imageid)
    {
        this.imageId = imageid;
    }
    public String GetTitle()
    {
        return this.title ;
    }
    public  int GetImageid()
    {
        return this.imageId ;
    }
}
