/*
 * Robolectric tests for ZenraliaPaySdkCanvas's static drawing methods, checking bitmap sizes and
 * sampled pixel colors. The landscape test also reads the static confirm and cancel bounds, which
 * are only meaningful after the drawValidation call that precedes them.
 */
package com.zenralia.sdk.pay.widget;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ZenraliaPaySdkCanvasTest {

	private static final int PANEL = Color.parseColor("#083241");
	private static final int SELECTED = Color.parseColor("#157DB1");
	private static final int UNSELECTED = Color.parseColor("#011F2C");

	@Test
	public void landscapePromptDrawsPanelSelectedConfirmAndRecordsBounds() {
		// A 1920x1080 input yields a 960x462 bitmap. The expected bounds equal 0.55 and 0.9 of the
		// 960 width and 0.6 and 0.8 of the 462 height.
		Bitmap bitmap = ZenraliaPaySdkCanvas.drawValidation(1920, 1080, "Pay 6 coins?", 2, true);

		assertEquals(960, bitmap.getWidth());
		assertEquals(462, bitmap.getHeight());
		assertEquals(PANEL, bitmap.getPixel(5, 150));
		// (560, 300) lies inside the recorded confirm bounds, so with selection 2 that area is
		// drawn in the selected color.
		assertEquals(SELECTED, bitmap.getPixel(560, 300));
		assertEquals(UNSELECTED, bitmap.getPixel(120, 300));
		assertEquals(528f, ZenraliaPaySdkCanvas.btnConfirmLeft, 0.01f);
		assertEquals(864f, ZenraliaPaySdkCanvas.btnConfirmRight, 0.01f);
		assertEquals(277.2f, ZenraliaPaySdkCanvas.btnConfirmTop, 0.01f);
		assertEquals(369.6f, ZenraliaPaySdkCanvas.btnConfirmBottom, 0.01f);
		assertEquals(96f, ZenraliaPaySdkCanvas.btnCancelLeft, 0.01f);
	}

	@Test
	public void portraitPromptButtonAndCircleTakeTheirOwnPaths() {
		Bitmap portrait = ZenraliaPaySdkCanvas.drawValidation(1080, 1920, "Pay 6 coins?", 1, false);
		assertEquals(864, portrait.getWidth());
		assertEquals(480, portrait.getHeight());
		// Unlike the landscape call with true, the corner is fully transparent here.
		assertEquals(0, Color.alpha(portrait.getPixel(0, 0)));
		assertEquals(SELECTED, portrait.getPixel(100, 300));
		assertEquals(UNSELECTED, portrait.getPixel(500, 300));

		Bitmap button = ZenraliaPaySdkCanvas.drawButton(300f, 90f, "cancel", false);
		assertEquals(UNSELECTED, button.getPixel(10, 45));

		Bitmap circle = ZenraliaPaySdkCanvas.drawCircle(100, 100);
		assertEquals(Color.WHITE, circle.getPixel(50, 50));
		// (5, 5) lies outside the circle, so no paint is expected there.
		assertEquals(0, Color.alpha(circle.getPixel(5, 5)));
	}
}
