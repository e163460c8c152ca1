/*
 * Finds the bounding box of an edge bitmap through native code, crops that box from the face,
 * model, mask, edge and optional standard image, and hands the crops to a native routine chosen by
 * index. keepData starts as a copy of the face crop and is what becomes the output, so whatever
 * the routine writes into it forms the result. That result is placed at the box's position on a
 * transparent bitmap the size of the face. Each bitmap read must cover the box, since the same
 * region is taken from each.
 */
package me.welvilix.mygirl.face;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.Log;

public class ImageReplace {
	private int sx, sy, ex, ey, ew, eh;
	private Bitmap bmpFace, bmpModel,bmpMask;
	private Bitmap bmpEdge;
    private Bitmap stdImage;

	/**
	 * Only this constructor sets the edge bitmap, which replaceFace and calcmin need.
	 */
	public ImageReplace (Bitmap face, Bitmap model, Bitmap mask, Bitmap edge) {
		bmpFace = face;
		bmpModel = model;
		bmpMask=	mask;
		bmpEdge = edge;
	}
	
	public ImageReplace (Bitmap face, Bitmap model, Bitmap mask) {
		bmpFace = face;
		bmpModel = model;
		bmpMask=	mask;
	}
	
	// index selects the native routine:
	// 0  mergemaskex (stdImage as mask)
	// 1  cartoonex
	// 2  CartoonifyImageex
	// 3  mergemask

	public  Bitmap replaceFace (int index) {
		
		// calcmin must run first: it sets sx, sy and the box width and height used by every read
		// below.
		calcmin();
		
		int []imgbuff = new int[ew * eh];
		bmpFace.getPixels(imgbuff, 0, ew, sx, sy, ew, eh);


		int []templateData = new int[ew * eh];
		int []tempMask = new int[ew * eh];
		int []edge = new int[ew * eh];
		
		bmpEdge.getPixels(edge, 0, ew, sx, sy, ew, eh);
 

		bmpModel.getPixels(templateData, 0, ew, sx, sy, ew, eh);
		bmpMask.getPixels(tempMask, 0, ew, sx, sy, ew, eh);
		
		// An index other than 0 to 3 runs no routine, so the result is the unchanged face crop.
		int []keepData = imgbuff.clone();

		 // Stays null unless setStdImage was called; only index 0 passes it on.
		 int []stdimgbuff= null;
		  if (stdImage != null) {
			  stdimgbuff = new int[ew * eh];
		         stdImage.getPixels(stdimgbuff, 0, ew, sx, sy, ew, eh);
		      }
		 
	
		 if (index == 0) {
			 ImageProcess.mergemaskex(imgbuff, ew, eh,
					 				  templateData, ew, eh,
					 				stdimgbuff,    ew, eh,
					 				  keepData,          ew, eh,
					 				  edge, ew, eh);
		 } else if (index == 1) {
			 ImageProcess.cartoonex(imgbuff, ew, eh,
	 				  				templateData, ew, eh,
	 				 				tempMask,    ew, eh,
	 				  				keepData,          ew, eh,
	 				  				edge, ew, eh);
		 } else if (index == 2) {
			        Cartoonifier.CartoonifyImageex(imgbuff, ew, eh,
	 				  				templateData, ew, eh,
	 				 				tempMask,    ew, eh,
	 				  				keepData,      ew, eh,
	 				  				edge, ew, eh);
		 } else if (index == 3) {
			 ImageProcess.mergemask(imgbuff, ew, eh,
		 				  templateData, ew, eh,
		 				tempMask,    ew, eh,
		 				  keepData,          ew, eh,
		 				  edge, ew, eh);
		 }

		// The result fills a transparent bitmap the size of the face, drawn only inside the box;
		// ex and ey are inclusive, so the box ends at ex + 1 and ey + 1.
		Bitmap temp = Bitmap.createBitmap(keepData, ew, eh, Bitmap.Config.ARGB_8888);		
		Bitmap bmp = Bitmap.createBitmap( bmpFace.getWidth(), bmpFace.getHeight(),
				Bitmap.Config.ARGB_8888 );		
		Canvas c = new Canvas( bmp );		
		c.drawBitmap( temp, 
				new Rect( 0, 0, ew, eh ),
				new Rect(sx, sy, ex + 1, ey + 1), null );
				
		return bmp;
	}

	/**
	 * Reads every edge pixel and lets native calcmin write the inclusive corners sx, sy, ex, ey
	 * into rst.
	 */
	private void calcmin() {
		Log.e("tooken-bmp", "" + bmpEdge.getWidth() + ":" + bmpEdge.getHeight());
		
		int []rst = new int [4];
		int tw = bmpEdge.getWidth();
		int th = bmpEdge.getHeight();
		int[] arr = new int[tw * th];
		bmpEdge.getPixels(arr, 0, tw, 0, 0, tw, th);
		ImageProcess.calcmin(arr, tw, th, rst);
		
		for (int i = 0; i < 4; i++)
			Log.e("tooken-calcmin", i + ":" +  rst[i]);
		
		sx = rst[0];
		sy = rst[1];
		ex = rst[2];
		ey = rst[3];
		  
		// Inclusive corners add one to the size: sx 10 and ex 49 give ew 40.
		ew = ex - sx + 1;
		eh = ey - sy + 1;
	}

	public void setStdImage (Bitmap bmp) {
	   stdImage = bmp;
	}

	public Bitmap getStdImage() {
	   return stdImage;
	}



}
