/*
 * Wraps a Bitmap and the Canvas that draws into it for 2D drawing, with every draw, measure and
 * colour call going through one static Paint shared by all instances. create or setBitmap must run
 * before any drawing, and paint must be assigned from outside first. The filtered and clearing
 * draws set a filter or transfer mode on the shared paint, draw, and remove it again. Colour and
 * text-style setters instead leave their state on the paint for every later draw, on any instance.
 * recycle frees the bitmap and drops both references.
 */
package app.texture;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.LightingColorFilter;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;

public final class BitmapCanvas 
{
	/**
	 * Never assigned in this class; a colour, style or text setting made through one instance is
	 * seen by every other instance.
	 */
	public static Paint paint;
	
	public Bitmap bitmap = null;
	public Canvas canvas = null;
	
   /**
    * Освобождает битмап и канвас
    */
   public final void recycle ()
   {
      // A second call sees null and does nothing; after it, drawing calls have no canvas until
      // create or setBitmap runs again.
      if (bitmap != null)
      {
      	bitmap.recycle ();
      	
      	bitmap = null;
      	canvas = null;
      }
   }
   	
	public final void clear ()
	{
		// Sets every pixel, alpha included, to fully transparent; needs a bitmap, so it fails
		// before create or setBitmap.
		bitmap.eraseColor(Color.TRANSPARENT);
	}
	
	public final void clearRect (float l, float t, float w, float h)
	{
		// RectF takes right and bottom edges, so the size is added to the origin: l = 10 and w =
		// 20 give right 30.
		RectF rectangle = new RectF(l, t, l + w, t + h);
		
		// CLEAR sets the covered pixels to transparent instead of painting over them; the mode is
		// removed right after so later draws blend normally.
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
		paint.setStyle(Paint.Style.FILL);
		canvas.drawRect(rectangle, paint);
		paint.setXfermode(null);
	}
	
	public final int create (int width, int height)
	{
		// ARGB_8888 uses four bytes per pixel, so a 256 by 256 canvas takes 262144 bytes.
		bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
     
		// -8 reports that no bitmap was made; 1 reports success.
		if (bitmap == null)
			return -8; 
		
		canvas = new Canvas(bitmap);
		
		return 1;  
	}
	
	/**
    * Назначает битмап для канвы
    */
   public final void setBitmap (Bitmap bm)
   {
      this.bitmap = bm;
      
      // A new Canvas is made so drawing targets the bitmap just assigned; the bitmap held before
      // is not recycled here.
      this.canvas = new Canvas (this.bitmap);
   }
   
   /**
    * Рисует битмап в прямоугольник
    */
   public final void drawBitmap (Bitmap bitmap, int x, int y, int w, int h)
   {
		Rect rect = new Rect();
		
		rect.left   = x;
		rect.right  = x + w;
		rect.top    = y;
		rect.bottom = y + h;
		
		// A null source rectangle draws the whole bitmap, scaled to fit the destination.
		canvas.drawBitmap (bitmap, null, rect, paint);
   }
   
   public final void drawBitmapRegion (Bitmap bitmap, int x, int y, int w, int h, int left, int top, int width, int height)
	{
   		Rect dst = new Rect();
   		Rect src = new Rect();
		
   		dst.left   = left;
   		dst.right  = left + width;
   		dst.top    = top;
   		dst.bottom = top + height;
   		
   		src.left   = x;
   		src.right  = x + w;
   		src.top    = y;
   		src.bottom = y + h;
   		
   		// The source region x, y, w, h is scaled to fill the destination left, top, width, height;
   		// equal sizes copy pixels one to one.
   		canvas.drawBitmap(bitmap, src, dst, paint);
	}
   
   public final void drawBitmapGrayscale (Bitmap bitmap, int x, int y, int w, int h)
	{
		Rect rect = new Rect();
		
		rect.left   = x;
		rect.right  = x + w;
		rect.top    = y;
		rect.bottom = y + h;
		
  		ColorMatrix matrix = new ColorMatrix();
  		// Saturation 0 turns each pixel into its grey level, keeping alpha.
  		matrix.setSaturation (0);

  		ColorMatrixColorFilter filter = new ColorMatrixColorFilter (matrix);
  		
  		paint.setColorFilter (filter);
  		canvas.drawBitmap (bitmap, null, rect, paint);
  		paint.setColorFilter (null);
	}
	
	public final void drawBitmapRegionGrayscale (Bitmap bitmap, int x, int y, int w, int h, int left, int top, int width, int height)
	{
		Rect dstRect = new Rect();
		Rect srcRect = new Rect();
		
		dstRect.left   = left;
		dstRect.right  = left + width;
		dstRect.top    = top;
		dstRect.bottom = top + height;
		
		srcRect.left   = x;
		srcRect.right  = x + w;
		srcRect.top    = y;
		srcRect.bottom = y + h;
		
 		ColorMatrix matrix = new ColorMatrix();
 		matrix.setSaturation (0);

 		ColorMatrixColorFilter filter = new ColorMatrixColorFilter (matrix);
 		
 		paint.setColorFilter (filter);
 		canvas.drawBitmap(bitmap, srcRect, dstRect, paint);
 		paint.setColorFilter (null);
	}
   
   /**
    * Рисует битмап с тонированием цветом
    */
   public final void drawBitmapTinted (Bitmap bitmap, int x, int y, int w, int h, int color)
   {
		Rect rect = new Rect();
		
		rect.left   = x;
		rect.right  = x + w;
		rect.top    = y;
		rect.bottom = y + h;
		
		// Multiplies each RGB channel by the matching channel of color and adds nothing: white
		// leaves the bitmap unchanged, and 0xFFFF0000 keeps only its red.
		LightingColorFilter filter = new LightingColorFilter (color, 0);
		
		paint.setColorFilter (filter);
		canvas.drawBitmap (bitmap, null, rect, paint);
		paint.setColorFilter (null);
   }
   
	public final void drawText (String text, float left, float baseline)
	{
		paint.setStyle (Paint.Style.FILL);
		
		// baseline is the y of the text baseline, not its top, and left is read through the
		// alignment set by setTextStyle.
		canvas.drawText (text, left, baseline, paint);
	}
	
	public final void setColorRed ()
	{
		// Each colour setter stays on the shared paint until another one is called, so it must run
		// before the draw it is meant for.
		paint.setColor (0xFFEFB80A);
	}
	
	public final void setColorGreen ()
	{
		paint.setColor (0xFF00B000);
	}
	
	public final float measureText (String text)
	{
		// Uses the paint's current size and bold setting, so setTextStyle must come first for the
		// width to match the drawn text.
		return paint.measureText (text);
	}
	
	public final void setColorOrange ()
	{
		paint.setColor (0xFFFFE50F);
	}
	
	public final void setColor (int color)
	{
		paint.setColor (color);
	}
	
	public final void setTextStyle (float size, boolean bold, Align align)
	{
		paint.setTextAlign (align);
		
      paint.setFakeBoldText (bold);
      
      paint.setTextSize (size);
      // Skew is reset to 0 so text stays upright whatever an earlier caller left on the shared
      // paint.
      paint.setTextSkewX (0);
	}
	
	public final void setColorGray ()
	{
		paint.setColor (0xFFD49F43);
	}
	
	public final void setColorWhite ()
	{
		paint.setColor (Color.WHITE);
	}
}
