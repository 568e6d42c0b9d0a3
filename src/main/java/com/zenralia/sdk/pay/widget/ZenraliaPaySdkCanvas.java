/*
 * Renders the parts of a modal prompt as standalone ARGB_8888 bitmaps: a dimmed message panel, a
 * rounded two-button (cancel/confirm) dialog sized for landscape or portrait, a single labeled
 * button, and a white dot. Each draw method allocates a fresh bitmap and Canvas, paints shapes
 * first and text last so labels sit on top, and returns the bitmap without keeping it. The
 * two-button renderers also write the cancel and confirm rectangles into public static fields, so
 * hit testing must follow a draw and use the returned bitmap's own coordinates. Labels are
 * resolved through MjI18N.
 */
package com.zenralia.sdk.pay.widget;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;

import com.zenralia.sdk.pay.i18n.MjI18N;

/**
 * Every member is static, so the button bounds fields are shared by all callers and reflect only
 * the most recent landscape or portrait draw.
 */
public class ZenraliaPaySdkCanvas {

	/**
	 * Cancel button bounds in pixels, relative to the top-left of the bitmap returned by the last
	 * drawValidationForLandscape or drawValidationForPortrait call; all four stay 0 until one of
	 * those runs.
	 */
	public static float btnCancelLeft = 0;
	public static float btnCancelTop = 0;
	public static float btnCancelRight = 0;
	public static float btnCancelBottom = 0;

	/**
	 * Confirm button bounds, with the same coordinate space and update rule as the cancel fields
	 * above.
	 */
	public static float btnConfirmLeft = 0;
	public static float btnConfirmTop = 0;
	public static float btnConfirmRight = 0;
	public static float btnConfirmBottom = 0;
	
	/**
	 * Optional normalized (x, y) pair; when it holds exactly two values, the four-argument
	 * drawValidation clamps each entry into 0..1 in place, so callers see the clamped values
	 * afterwards.
	 */
	public static float[] trackerXY = null;
	public static float sweepAngle = 0;
	
	/**
	 * 按钮选中时边框的颜色
	 */
	private static int btnBorderdSelectedColor = Color.parseColor("#157DB1");
	/**
	 * 按钮默认的边框颜色
	 */
	private static int btnBorderdDefaultColor = Color.parseColor("#9FAAAE");
	/**
	 * 按钮选中时显示的颜色
	 */
	private static int btnSelectedColor = Color.parseColor("#157DB1");
	/**
	 * 按钮默认的显示颜色
	 */
	private static int btnDefaultColor = Color.parseColor("#011F2C");
	/**
	 * 按钮选中时字体显示的颜色
	 */
	private static int tvSelectedColor = Color.parseColor("#D5E9F4");
	/**
	 * 按钮默认的字体显示颜色
	 */
	private static int tvDefaultColor = Color.parseColor("#9FAAAE");

	/**
	 * Forwards the size, message and selection to the four-argument overload, producing the
	 * full-screen dimmed panel rather than a two-button dialog.
	 */
	public static Bitmap drawValidation(boolean isUnity, int screenWidth, int screenHeigh, String msg, int btnSelected) {
		return drawValidation(screenWidth, screenHeigh,msg,btnSelected);
	}
	
	/**
	 * Chooses the two-button layout by orientation; both branches size their bitmap from the given
	 * screen dimensions and update the static button bounds.
	 */
	public static Bitmap drawValidation(int screenWidth, int screenHeigh,String msg, int btnSelected, boolean isLandscape) {
		if(isLandscape){
			return drawValidationForLandscape(screenWidth,screenHeigh,msg,btnSelected);
		}else{
			return drawValidationForPortrait(screenWidth,screenHeigh,msg,btnSelected);
		}
	}
	
	/**
	 * 绘制横幅提示框
	 */
	public static Bitmap drawValidation(int width,
			int height,String msg,int btnSelected) {
		
		Bitmap bitmap = Bitmap.createBitmap(width, height,
				Bitmap.Config.ARGB_8888);

		Canvas canvas = new Canvas(bitmap);
		// The bitmap covers the whole screen, so this dim fill remains visible everywhere outside
		// the opaque panel drawn next.
		canvas.drawColor(Color.parseColor("#60000000"));

		Paint p = new Paint();
		p.setAntiAlias(true);

		p.setColor(Color.parseColor("#083241"));
		p.setStyle(Paint.Style.FILL);
		p.setAlpha(255);

		RectF rectBorder = new RectF();
		// The panel takes the middle half of the width (integer quarters) and the height between
		// height/3.5 from each edge; for 1920x1080 it spans x 480..1440 and y about 308.6..771.4.
		rectBorder.left =  width/4;
		rectBorder.top =(float)(height/3.5);
		rectBorder.right =  width - width/4;
		rectBorder.bottom =(float)( height - height/3.5);

		canvas.drawRoundRect(rectBorder, 20f, 20f, p);

		// Clamping writes into the shared array, so out-of-range input is corrected for every
		// later reader as well; a null array or one of another length is left untouched.
		if (trackerXY != null && trackerXY.length == 2) {
			if (trackerXY[0] > 1) {
				trackerXY[0] = 1;
			}
			if (trackerXY[0] < 0) {
				trackerXY[0] = 0;
			}
			if (trackerXY[1] > 1) {
				trackerXY[1] = 1;
			}
			if (trackerXY[1] < 0) {
				trackerXY[1] = 0;
			}
		}
		
		float x = 0;
		float y = 0;
		if (trackerXY != null && trackerXY.length == 2) {
			x = width * trackerXY[0];
			y = height * trackerXY[1];
		}

		// 画提示语
		TextPaint textPaint = new TextPaint();
		textPaint.setAntiAlias(true);
		textPaint.setTextSize(40f);
		textPaint.setColor(tvDefaultColor);
		// Wraps the message at the panel width minus 10 px and centers each line; for the
		// 1920x1080 example the wrap width is 950.
		StaticLayout sl = new StaticLayout(msg, textPaint,
				(int) (rectBorder.right - rectBorder.left - 10),
				Layout.Alignment.ALIGN_CENTER, 1.0F, 0.0F, false);
		// StaticLayout draws at the canvas origin, so the origin is moved to the panel's left edge
		// and a fifth of the panel height plus 10 px below its top: about 308.6 + 92.6 + 10 =
		// 411.1 for 1080 tall. The next line undoes the shift exactly.
		canvas.translate(rectBorder.left, rectBorder.top + (rectBorder.bottom - rectBorder.top) / 5.0f + 10);
		sl.draw(canvas);
		canvas.translate(-rectBorder.left, -(rectBorder.top + (rectBorder.bottom - rectBorder.top) / 5.0f + 10));
		return bitmap;
	}

	/**
	 * 绘制当前按钮样式
	 * @param width 画布像素宽
	 * @param height 画布像素高
	 * @param message 按钮上显示的信息
	 * @param isSelected 按钮选中状态
	 */
	public static Bitmap drawButton( float width, float height,String message,boolean isSelected) {
		// The float size is truncated to int; a size below 1 in either dimension makes
		// createBitmap throw IllegalArgumentException.
		Bitmap bitmap = Bitmap.createBitmap((int)width,(int) height,
				Bitmap.Config.ARGB_8888);

		Canvas canvas = new Canvas(bitmap);
		
		Paint p = new Paint();
		if(isSelected){
			p.setColor(btnBorderdSelectedColor);
		}else{
			p.setColor(btnBorderdDefaultColor);
		}
		p.setAlpha(255);
		p.setStrokeWidth(3.0f);// 设置描边的一个大小 
		RectF rect = new RectF();
		rect.left = 0;
		rect.top = 0;
		rect.right =  width;
		rect.bottom = height;

		// 绘制背景，需要填充颜色
		p.setStyle(Paint.Style.FILL);
		
		RectF rectTemp = new RectF(rect);
		
		// Fills the whole bitmap area as a rounded rectangle in the selected or default button
		// color; no separate outline is drawn by this method.
		if(isSelected){
			p.setColor(btnSelectedColor);
		}else{
			p.setColor(btnDefaultColor);
		}
		canvas.drawRoundRect(rectTemp, 20f, 20f, p);
		
		TextPaint textPaint = new TextPaint();
		textPaint.setAntiAlias(true);
		textPaint.setTextSize(40f);
		textPaint.setColor(tvDefaultColor);
		
		// Label color, 35 px size and bold sans serif are set on p, the same Paint used for the
		// background, so they must come after the fill draw.
		if (isSelected) {
			p.setColor(tvSelectedColor);
		} else {
			p.setColor(tvDefaultColor);
		}
	    p.setTextSize(35);
	    Typeface font = Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD); 
	    p.setTypeface(font);
	    p.setTextAlign(Paint.Align.CENTER);
	    Rect textRect = new Rect();
	    // message is looked up as a key through MjI18N, so callers pass a translation key rather
	    // than display text.
	    String text = MjI18N.getInstance().getI18NString(message);
	    p.getTextBounds(text, 0, text.length(),textRect);
	    Paint.FontMetricsInt fontMetrics=p.getFontMetricsInt();
	    float centerX = rect.left + (rect.right - rect.left) / 2;
	    float centerY = rect.top + (rect.bottom - rect.top) / 2;
	    // Puts the middle of the ascent-to-descent span on centerY: with ascent -33 and descent 9,
	    // baseLine = centerY - 9 + 21 = centerY + 12, so glyphs reach from centerY - 21 to centerY
	    // + 21. Horizontal centering comes from Align.CENTER at centerX.
	    float baseLine = centerY - fontMetrics.descent + (fontMetrics.descent - fontMetrics.ascent) / 2;
	    canvas.drawText(MjI18N.getInstance().getI18NString(message), centerX, baseLine, p);
		return bitmap;
	}
	
	public static Bitmap drawCircle(int width,
			int height) {
	
		Bitmap bitmap = Bitmap.createBitmap(width, height,
				Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		
		Paint paint = new Paint();
		paint.setAlpha(255);// 设置透明 0-255  
		paint.setStrokeWidth(3.0f);// 设置描边的一个大小  
		paint.setColor(Color.parseColor("#FFFFFF"));
		// The Paint keeps its default FILL style, so this is a solid white disc centered in the
		// bitmap with radius width/5 in integer pixels; a 100x100 bitmap gets a 20 px radius at
		// (50, 50).
		canvas.drawCircle(width/2,  height/2 , width/5, paint);
		
		return bitmap;
	}
	
	/**
	 * 绘制横幅提示框
	 */
	public static Bitmap drawValidationForLandscape(int width,
			int height,String msg,int btnSelected) {
		
		// Shrinks the bitmap to the panel size the full-screen overload uses, so the result holds
		// only the dialog: 1920x1080 gives 960 wide and (int)(1080 - 617.14) = 462 tall.
		width = width/2;
		height = (int) (height - (height/3.5)*2);
		Bitmap bitmap = Bitmap.createBitmap(width, height,
				Bitmap.Config.ARGB_8888);

		Canvas canvas = new Canvas(bitmap);
		// The panel below fills the whole bitmap opaquely, so this dim shows only in the four
		// corners cut away by the 20 px rounding.
		canvas.drawColor(Color.parseColor("#60000000"));
		
		Paint p = new Paint();
		p.setAntiAlias(true);

		p.setColor(Color.parseColor("#083241"));
		p.setStyle(Paint.Style.FILL);
		p.setAlpha(255);

		RectF rectBorder = new RectF();
		rectBorder.left =  0;
		rectBorder.top =0;
		rectBorder.right =  width ;
		rectBorder.bottom = height;

		canvas.drawRoundRect(rectBorder, 20f, 20f, p);

		// 画提示语
		TextPaint textPaint = new TextPaint();
		textPaint.setAntiAlias(true);
		textPaint.setTextSize(60f);
		textPaint.setColor(tvDefaultColor);
		StaticLayout sl = new StaticLayout(msg, textPaint,
				bitmap.getWidth()-15,
				Layout.Alignment.ALIGN_CENTER, 1.0F, 0.0F, false);
		// height / 5 is integer division (462 / 5 = 92); the inverse translate must run before any
		// button is drawn, because the button rectangles are in untranslated bitmap coordinates.
		canvas.translate(0, height / 5);
		sl.draw(canvas);
		canvas.translate(0, -(height / 5));
		
		
		
		// 画取消按钮
		if(btnSelected == 1){
			p.setColor(btnBorderdSelectedColor);
		}else{
			p.setColor(btnBorderdDefaultColor);
		}
		// Each button is drawn twice on the reused Paint: a 3 px stroke outline first, then a
		// fill, so the style must be switched back to FILL between them.
		p.setStyle(Paint.Style.STROKE);
		p.setAlpha(255);
		p.setStrokeWidth(3);
		
		RectF rectBtnBorderdCancel = new RectF();
		// Buttons share a row from 3/5 to 4/5 of the panel height, each 35% of the panel width
		// with a 10% margin on its outer side; for 960x462 cancel spans x 96..432 and y
		// 277.2..369.6.
		rectBtnBorderdCancel.left = rectBorder.left + (rectBorder.right - rectBorder.left)/10 ;
		rectBtnBorderdCancel.top = rectBorder.bottom -  (rectBorder.bottom - rectBorder.top) / 5 * 2;
		rectBtnBorderdCancel.right = rectBtnBorderdCancel.left + ((rectBorder.right - rectBorder.left)/10*7)/2;
		rectBtnBorderdCancel.bottom = rectBtnBorderdCancel.top + (rectBorder.bottom - rectBorder.top) / 5;
		canvas.drawRoundRect(rectBtnBorderdCancel, 20f, 20f, p);
		// Published for hit testing in this bitmap's coordinates; the values persist until the
		// next two-button draw of either orientation.
		btnCancelLeft = rectBtnBorderdCancel.left;
		btnCancelTop = rectBtnBorderdCancel.top;
		btnCancelRight = rectBtnBorderdCancel.right;
		btnCancelBottom = rectBtnBorderdCancel.bottom;

		p.setStyle(Paint.Style.FILL);
		
		// A selected fill covers the whole rectangle, including the stroke's inner half, and since
		// the selected border and fill colors are equal the button reads as one solid shape; an
		// unselected fill is inset 3 px per side so the outline ring stays visible.
		if(btnSelected == 1){
			p.setColor(btnSelectedColor);
			canvas.drawRoundRect(rectBtnBorderdCancel, 20f, 20f, p);
		}else{
			p.setColor(btnDefaultColor);
			RectF rectBtnBorderdCancel2 = new RectF(rectBtnBorderdCancel);//缩小3个像素绘制背景
			rectBtnBorderdCancel2.left += 3;
			rectBtnBorderdCancel2.top += 3;
			rectBtnBorderdCancel2.right -= 3;
			rectBtnBorderdCancel2.bottom -= 3;
		    canvas.drawRoundRect(rectBtnBorderdCancel2, 20f, 20f, p);
		}

		// 画确认按钮
		if (btnSelected == 2) {
			p.setColor(btnBorderdSelectedColor);
		} else {
			p.setColor(btnBorderdDefaultColor);
		}
		p.setStyle(Paint.Style.STROKE);
		p.setAlpha(255);
		p.setStrokeWidth(3);
		RectF rectBtnBorderdConfirm = new RectF();
		// Confirm mirrors cancel from the right edge: for 960 wide, right = 864 and left = 864 -
		// 336 = 528, leaving a 96 px gap between the two buttons.
		rectBtnBorderdConfirm.right = rectBorder.right
				- (rectBorder.right - rectBorder.left) / 10;
		rectBtnBorderdConfirm.top = rectBorder.bottom - (rectBorder.bottom - rectBorder.top) / 5 * 2;
		rectBtnBorderdConfirm.left = rectBtnBorderdConfirm.right
				- ((rectBorder.right - rectBorder.left) / 10 * 7)/2;
		rectBtnBorderdConfirm.bottom = rectBtnBorderdConfirm.top+ (rectBorder.bottom - rectBorder.top) / 5;
		canvas.drawRoundRect(rectBtnBorderdConfirm, 20f, 20f, p);
		btnConfirmLeft = rectBtnBorderdConfirm.left;
		btnConfirmTop = rectBtnBorderdConfirm.top;
		btnConfirmRight = rectBtnBorderdConfirm.right;
		btnConfirmBottom = rectBtnBorderdConfirm.bottom;

		p.setStyle(Paint.Style.FILL);
		
		if (btnSelected == 2) {
			p.setColor(btnSelectedColor);
			canvas.drawRoundRect(rectBtnBorderdConfirm, 20f, 20f, p);
		} else {
			p.setColor(btnDefaultColor);
			RectF rectBtnBorderdConfirm2 = new RectF(rectBtnBorderdConfirm);//缩小3个像素绘制背景
			rectBtnBorderdConfirm2.left += 3;
			rectBtnBorderdConfirm2.top += 3;
			rectBtnBorderdConfirm2.right -= 3;
			rectBtnBorderdConfirm2.bottom -= 3;
		    canvas.drawRoundRect(rectBtnBorderdConfirm2, 20f, 20f, p);
		}

		
		// 画取消按钮Text
		Typeface font = Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD); 
		// Labels come last so they land on top of both button fills; the same Paint is switched to
		// bold 45 px centered text.
		if (btnSelected == 1) {
			p.setColor(tvSelectedColor);
		} else {
			p.setColor(tvDefaultColor);
		}
	    p.setTextSize(45);
	    p.setTypeface(font);
	    p.setTextAlign(Paint.Align.CENTER);
	    Rect textRect = new Rect();
	    String text = MjI18N.getInstance().getI18NString("confirm");
	    p.getTextBounds(text, 0, text.length(),textRect);
	    Paint.FontMetricsInt fontMetrics=p.getFontMetricsInt();
	    float centerX = rectBtnBorderdCancel.left + (rectBtnBorderdCancel.right - rectBtnBorderdCancel.left) / 2;
	    float centerY = rectBtnBorderdCancel.top + (rectBtnBorderdCancel.bottom - rectBtnBorderdCancel.top) / 2;
	    // Same baseline formula as drawButton, centering the label's ascent-to-descent span on the
	    // button's vertical middle.
	    float baseLine = centerY - fontMetrics.descent + (fontMetrics.descent - fontMetrics.ascent) / 2;
	    canvas.drawText(MjI18N.getInstance().getI18NString("cancel") , centerX, baseLine, p);

		// 画确认按钮Text
	    if (btnSelected == 2) {
			p.setColor(tvSelectedColor);
		} else {
			p.setColor(tvDefaultColor);
		}
	    p.setTextSize(45);
	    p.setTypeface(font);
	    p.setTextAlign(Paint.Align.CENTER);
	    textRect = new Rect();
	    text = MjI18N.getInstance().getI18NString("confirm");
	    p.getTextBounds(text, 0, text.length(),textRect);
	    fontMetrics=p.getFontMetricsInt();
	    centerX = rectBtnBorderdConfirm.left + (rectBtnBorderdConfirm.right - rectBtnBorderdConfirm.left) / 2;
	    centerY = rectBtnBorderdConfirm.top + (rectBtnBorderdConfirm.bottom - rectBtnBorderdConfirm.top) / 2;
	    baseLine = centerY - fontMetrics.descent + (fontMetrics.descent - fontMetrics.ascent) / 2;
	    canvas.drawText(MjI18N.getInstance().getI18NString("confirm"), centerX, baseLine, p);
	
		return bitmap;
	}
	
	/**
	 * 绘制竖屏提示框
	 */
	public static Bitmap drawValidationForPortrait(int width,
			int height,String msg,int btnSelected) {
		// The bitmap is 80% of the screen width, and its height is what remains after removing six
		// eighths in integer steps: 1080x1920 gives 864 x (1920 - 240*6) = 480.
		int bitmapWidth = width-(width/5);
		int bitmapHeight = height-(height/8*6);
		Bitmap bitmap = Bitmap.createBitmap(bitmapWidth, bitmapHeight,
				Bitmap.Config.ARGB_8888);
		
		Canvas canvas = new Canvas(bitmap);
		
		Paint p = new Paint();
		
		// Uses a fully transparent color here instead of the landscape dim, so nothing dark shows
		// in the rounded corners.
		canvas.drawColor(Color.parseColor("#00000000"));

		p.setAntiAlias(true);
		p.setColor(Color.parseColor("#083241"));
		p.setStyle(Paint.Style.FILL);
		p.setAlpha(255);

		RectF rectBorder = new RectF();
		rectBorder.left =  0;
		rectBorder.top =0;
		rectBorder.right = bitmapWidth ;
		rectBorder.bottom = bitmapHeight;

		canvas.drawRoundRect(rectBorder, 20f, 20f, p);

		// 画提示语
		TextPaint textPaint = new TextPaint();
		textPaint.setTextSize(60f);
		textPaint.setColor(tvDefaultColor);
		textPaint.setAntiAlias(true);
		// Wraps at the bitmap width minus 8 px and starts a fifth of the height down (480 / 5 =
		// 96); the translate is undone before the buttons, as in the landscape layout.
		StaticLayout sl = new StaticLayout(msg, textPaint,
				bitmap.getWidth()-8,
				Layout.Alignment.ALIGN_CENTER, 1.0F, 0.0F, false);
		canvas.translate(0, bitmapHeight / 5);
		sl.draw(canvas);
		canvas.translate(0, -(bitmapHeight / 5));
		
		
		
		// 画取消按钮
		if(btnSelected == 1){
			p.setColor(btnBorderdSelectedColor);
		}else{
			p.setColor(btnBorderdDefaultColor);
		}
		p.setStyle(Paint.Style.STROKE);
		p.setAlpha(255);
		p.setStrokeWidth(3);
		
		RectF rectBtnBorderdCancel = new RectF();
		// Same proportional button geometry as landscape; for 864x480 cancel spans x 86.4..388.8
		// and y 288..384, and confirm spans x 475.2..777.6.
		rectBtnBorderdCancel.left = rectBorder.left + (rectBorder.right - rectBorder.left)/10 ;
		rectBtnBorderdCancel.top = rectBorder.bottom -  (rectBorder.bottom - rectBorder.top) / 5 * 2;
		rectBtnBorderdCancel.right = rectBtnBorderdCancel.left + ((rectBorder.right - rectBorder.left)/10*7)/2;
		rectBtnBorderdCancel.bottom = rectBtnBorderdCancel.top + (rectBorder.bottom - rectBorder.top) / 5;
		canvas.drawRoundRect(rectBtnBorderdCancel, 20f, 20f, p);
		// Overwrites the same static bounds the landscape layout writes, so they describe
		// whichever orientation was drawn last.
		btnCancelLeft = rectBtnBorderdCancel.left;
		btnCancelTop = rectBtnBorderdCancel.top;
		btnCancelRight = rectBtnBorderdCancel.right;
		btnCancelBottom = rectBtnBorderdCancel.bottom;

		p.setStyle(Paint.Style.FILL);
		
		if(btnSelected == 1){
			p.setColor(btnSelectedColor);
			canvas.drawRoundRect(rectBtnBorderdCancel, 20f, 20f, p);
		}else{
			p.setColor(btnDefaultColor);
			RectF rectBtnBorderdCancel2 = new RectF(rectBtnBorderdCancel);//缩小3个像素绘制背景
			rectBtnBorderdCancel2.left += 3;
			rectBtnBorderdCancel2.top += 3;
			rectBtnBorderdCancel2.right -= 3;
			rectBtnBorderdCancel2.bottom -= 3;
		    canvas.drawRoundRect(rectBtnBorderdCancel2, 20f, 20f, p);
		}

		// 画确认按钮
		if (btnSelected == 2) {
			p.setColor(btnBorderdSelectedColor);
		} else {
			p.setColor(btnBorderdDefaultColor);
		}
		p.setStyle(Paint.Style.STROKE);
		p.setAlpha(255);
		p.setStrokeWidth(3);
		RectF rectBtnBorderdConfirm = new RectF();
		rectBtnBorderdConfirm.right = rectBorder.right
				- (rectBorder.right - rectBorder.left) / 10;
		rectBtnBorderdConfirm.top = rectBorder.bottom - (rectBorder.bottom - rectBorder.top) / 5 * 2;
		rectBtnBorderdConfirm.left = rectBtnBorderdConfirm.right
				- ((rectBorder.right - rectBorder.left) / 10 * 7)/2;
		rectBtnBorderdConfirm.bottom = rectBtnBorderdConfirm.top+ (rectBorder.bottom - rectBorder.top) / 5;
		canvas.drawRoundRect(rectBtnBorderdConfirm, 20f, 20f, p);
		btnConfirmLeft = rectBtnBorderdConfirm.left;
		btnConfirmTop = rectBtnBorderdConfirm.top;
		btnConfirmRight = rectBtnBorderdConfirm.right;
		btnConfirmBottom = rectBtnBorderdConfirm.bottom;

		p.setStyle(Paint.Style.FILL);
		
		if (btnSelected == 2) {
			p.setColor(btnSelectedColor);
			canvas.drawRoundRect(rectBtnBorderdConfirm, 20f, 20f, p);
		} else {
			p.setColor(btnDefaultColor);
			RectF rectBtnBorderdConfirm2 = new RectF(rectBtnBorderdConfirm);//缩小3个像素绘制背景
			rectBtnBorderdConfirm2.left += 3;
			rectBtnBorderdConfirm2.top += 3;
			rectBtnBorderdConfirm2.right -= 3;
			rectBtnBorderdConfirm2.bottom -= 3;
		    canvas.drawRoundRect(rectBtnBorderdConfirm2, 20f, 20f, p);
		}
		
		// 画取消按钮Text
		Typeface font = Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD); 
		if (btnSelected == 1) {
			p.setColor(tvSelectedColor);
		} else {
			p.setColor(tvDefaultColor);
		}
	    p.setTextSize(45);
	    p.setTypeface(font);
	    p.setTextAlign(Paint.Align.CENTER);
	    Rect textRect = new Rect();
	    String text = MjI18N.getInstance().getI18NString("cancel");
	    p.getTextBounds(text, 0, text.length(),textRect);
	    Paint.FontMetricsInt fontMetrics=p.getFontMetricsInt();
	    float centerX = rectBtnBorderdCancel.left + (rectBtnBorderdCancel.right - rectBtnBorderdCancel.left) / 2;
	    float centerY = rectBtnBorderdCancel.top + (rectBtnBorderdCancel.bottom - rectBtnBorderdCancel.top) / 2;
	    // Each label is looked up by its "cancel" or "confirm" key and centered on its own button
	    // with the drawButton baseline formula.
	    float baseLine = centerY - fontMetrics.descent + (fontMetrics.descent - fontMetrics.ascent) / 2;
	    canvas.drawText(MjI18N.getInstance().getI18NString("cancel") , centerX, baseLine, p);

		// 画确认按钮Text
	    if (btnSelected == 2) {
			p.setColor(tvSelectedColor);
		} else {
			p.setColor(tvDefaultColor);
		}
	    p.setTextSize(45);
	    p.setTypeface(font);
	    p.setTextAlign(Paint.Align.CENTER);
	    textRect = new Rect();
	    text = MjI18N.getInstance().getI18NString("confirm");
	    p.getTextBounds(text, 0, text.length(),textRect);
	    fontMetrics=p.getFontMetricsInt();
	    centerX = rectBtnBorderdConfirm.left + (rectBtnBorderdConfirm.right - rectBtnBorderdConfirm.left) / 2;
	    centerY = rectBtnBorderdConfirm.top + (rectBtnBorderdConfirm.bottom - rectBtnBorderdConfirm.top) / 2;
	    baseLine = centerY - fontMetrics.descent + (fontMetrics.descent - fontMetrics.ascent) / 2;
	    canvas.drawText(MjI18N.getInstance().getI18NString("confirm"), centerX, baseLine, p);
	
		return bitmap;
	}
}
