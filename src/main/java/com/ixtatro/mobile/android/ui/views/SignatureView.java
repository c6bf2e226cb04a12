/*
 * Records finger strokes into one Path and draws them in black, 4 pixels wide. onTouchEvent adds
 * to the path and marks the view as signed; hasSignature reports that flag. getSignature paints
 * the path onto a white bitmap the size of the view and returns it as Base64 PNG text. The path is
 * never cleared.
 */
package com.ixtatro.mobile.android.ui.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;

import java.io.ByteArrayOutputStream;

/**
 * The Class SignatureView, a pad that draws the strokes of a finger and gives them as a signature.
 *
 */
public class SignatureView extends View {

	/** The strokes. */
	private final Path path = new Path();

	/** The paint of the strokes. */
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	/** Whether a stroke was drawn. */
	private boolean signed;

	/**
	 * Instantiates a new signature view.
	 *
	 * @param context the context
	 * @param attrs the attributes
	 */
	public SignatureView(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint.setColor(Color.BLACK);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(4f);
	}

	/* (non-Javadoc)
	 * @see android.view.View#onDraw(android.graphics.Canvas)
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawPath(path, paint);
	}

	/* (non-Javadoc)
	 * @see android.view.View#onTouchEvent(android.view.MotionEvent)
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// ACTION_DOWN starts a new subpath at the touch point; ACTION_MOVE draws a line to it. A
		// tap with no movement therefore never sets signed.
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			path.moveTo(event.getX(), event.getY());
		} else if (event.getAction() == MotionEvent.ACTION_MOVE) {
			path.lineTo(event.getX(), event.getY());
			signed = true;
		}
		// Requests a redraw so onDraw shows the new stroke at once.
		invalidate();
		return true;
	}

	/**
	 * Checks whether a signature was drawn.
	 *
	 * @return true, if a stroke was drawn
	 */
	public boolean hasSignature() {
		return signed;
	}

	/**
	 * Gets the signature.
	 *
	 * @return the signature, a PNG image in Base64
	 */
	public String getSignature() {
		// Bitmap.createBitmap throws for a width or height of 0, so a view that has not been laid
		// out yet still gets a 1×1 bitmap.
		Bitmap bitmap = Bitmap.createBitmap(Math.max(getWidth(), 1), Math.max(getHeight(), 1), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		// A new ARGB bitmap is transparent, so it is filled white first.
		canvas.drawColor(Color.WHITE);
		canvas.drawPath(path, paint);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		// NO_WRAP keeps the Base64 text on one line, with no newline characters inside it.
		return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
	}
}
