/*
 * Draws a fixed customer-service contact screen on a 176x208 area and handles its back key for the
 * owning MainCanvas. loadImages must run before paint, because paint draws the title, the
 * OK/cancel strip and the optional tiled background from those images. releaseImages and
 * clearOwner drop the images and the owner. showBackground decides both whether the background is
 * tiled and where the back key leads.
 */
package app.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import app.ui2.ScreenRenderer;
import prirevel.MainCanvas;

public class ServicePanel  {
	private boolean showBackground ;
	private Image backImage = null;
	private Image titleImage = null;
	private Image okCancelImage = null;
	private int textColor =16775065;
	private MainCanvas owner = null;
	public ServicePanel(MainCanvas mc){
		showBackground = true ;	
		owner = mc ;		
	}
	
	public void releaseImages(){
		titleImage = null ;
		okCancelImage = null ;
		backImage = null ;
	}
	
	public void clearOwner(){
		owner = null ;
	}
	
	/**
	 * loading 图片资源
	 */
	public void loadImages(){
		titleImage =  ScreenRenderer.getInstance().loadPackedImage("/res/bin/UI_l2.bin");
		okCancelImage = ScreenRenderer.getInstance().loadPackedImage("/res/bin/UI_OkCancel.bin");
		backImage = ScreenRenderer.getInstance().loadPackedImage("/res/bin/back3.bin");
	}

	/**
	 * 绘制
	 * @param g
	 */
	public void paint(Graphics g){
		if (showBackground)
			ScreenRenderer.getInstance().tileFill(g, backImage);

		// Text starts at x 54, y 80, and each of the five lines is 15 pixels lower, so the last
		// one is at y 140.
		final int xIndent = 54;
		final int yIndent = 80;
		final int yDelta = 15 ;
		
		 
		/* 绘制标题头 */
		g.setClip( 0,0,176,208 );
		ScreenRenderer.getInstance().drawDialog(g, titleImage, "客 服", 12, 16775065, Graphics.LEFT | Graphics.TOP);
		
		ScreenRenderer.getInstance().drawDigitCounters(g, okCancelImage, 176, 208,6,0,-1,-1,1,0);
		g.setClip( 0,0,176,208 );
		/* 绘制文字 */	
		ScreenRenderer.getInstance().drawText(g,"客服电话:",xIndent,yIndent+0,textColor,Graphics.LEFT | Graphics.TOP);
		ScreenRenderer.getInstance().drawText(g,"000-00000000",xIndent,yIndent+yDelta ,textColor,Graphics.LEFT | Graphics.TOP);
		ScreenRenderer.getInstance().drawText(g,"E-mail:",xIndent,yIndent+2*yDelta ,textColor,Graphics.LEFT | Graphics.TOP);
		ScreenRenderer.getInstance().drawText(g,"service@",xIndent,yIndent+3*yDelta ,textColor,Graphics.LEFT | Graphics.TOP);
		ScreenRenderer.getInstance().drawText(g,"mail.example",xIndent,yIndent+4*yDelta ,textColor,Graphics.LEFT | Graphics.TOP);

		
	}
	
	/**
	 * Keys -7 and 8 both go back: with the background shown the owner opens its login form,
	 * otherwise the owner's subScreen is set to -1.
	 */
	private void handleKey(int keyCode){
		switch(keyCode)
		{
		case -7:	
		case 8:
			if(showBackground)
				owner.openLoginForm();
			else
				owner.subScreen = -1;
			break;
		}
	}
	
	public void setShowBackground( boolean show ) 
	{
		showBackground = show ;
	}

	public void keyPressed (int keyCode) {
		handleKey(keyCode);
	}	
}
