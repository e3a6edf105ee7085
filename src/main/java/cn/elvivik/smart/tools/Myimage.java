/*
 * Package-private holder for a title and two further strings, imagestr and diy, set together
 * through the constructor or one by one through the setters and read back unchanged; it has no
 * other behaviour.
 */
package cn.elvivik.smart.tools;

class Myimage {
    private String title;//图片的标题
    private String imagestr;
    private String diy;
    public Myimage(){

    }
    public  Myimage(String title, String imagestr, String diy)
    {
        this.title = title;
        this.imagestr = imagestr;
        this.diy = diy;
    }
    public void SetTitle(String title1)
    {
        this.title = title1;
    }
    public void SetImagestr(String imagestrid)
    {
        this.imagestr = imagestrid;
    }
    public void SetDiy(String diyid)
    {
        this.diy = diyid;
    }

    public String GetTitle()
    {
        return this.title ;
    }
    public  String GetImagestr()
    {
        return this.imagestr  ;
    }
    public  String GetDiy()
    {
        return this.diy  ;
    }
}
