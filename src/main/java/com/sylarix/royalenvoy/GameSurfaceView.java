/*
 * Hosts the game's OpenGL surface and passes its lifecycle, touch and key input to native code
 * through Native's static methods. The nested Renderer runs on the GL thread: each created surface
 * rebuilds native graphics resources, an accepted size enables drawing, and each frame then calls
 * the native renderer. The back key is consumed on both key down and key up, while delete and
 * enter are reported but left unconsumed on key down.
 */
package com.sylarix.royalenvoy;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.sylarix.util.Logger;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class GameSurfaceView extends GLSurfaceView implements Native.QueueEvent {
	private static final Logger log = new Logger(GameSurfaceView.class.getSimpleName());

	private static class Renderer implements GLSurfaceView.Renderer {
		private static final Logger log = new Logger(Renderer.class.getSimpleName());

		/**
		 * Set on the first onSurfaceCreated only, so native code hears of context creation once
		 * per Renderer even if the surface is created again later.
		 */
		private boolean surfaceCreated = false;
		private boolean surfaceChanged = false;

		@Override
		public void onSurfaceCreated(GL10 gl, EGLConfig config) {
			log.verbose("onSurfaceCreated");

			nativeReinitializeGraphicsResources();

			if ( ! surfaceCreated) {
				surfaceCreated = true;

				Native.handleEglContextCreated();
			}

			log.verbose("onSurfaceChanged: false");
			// Drawing stays off until onSurfaceChanged accepts a size for the new surface.
			surfaceChanged = false;
		}

		@Override
		public void onSurfaceChanged(GL10 gl, int width, int height) {
			log.verbose(String.format("onSurfaceChanged: width=%d, height=%d", width, height));

			// Only positive landscape or square sizes pass: 1280 by 720 is rendered, while 720 by
			// 1280 stops drawing until a valid size arrives.
			if (width > 0 && height > 0 && width >= height) {
				nativeResize(width, height);
				surfaceChanged = true;
			} else {
				log.warning(String.format("onSurfaceChanged: width=%d, height=%d is invalid", width, height));
				surfaceChanged = false;
			}
		}

		@Override
		public void onDrawFrame(GL10 gl) {
			if (surfaceChanged) {
				nativeRender();
			}
		}

		private static native void nativeReinitializeGraphicsResources();
		private static native void nativeResize(int width, int height);
		private static native void nativeRender();
	}

	public GameSurfaceView(Context context) {
		super(context);
		initialize();
	}

	public GameSurfaceView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initialize();
	}

	protected void initialize() {
		setFocusableInTouchMode(true);
		// Asks GLSurfaceView to keep the EGL context across pauses; onSurfaceCreated still
		// reinitializes native resources whenever a surface is created.
		setPreserveEGLContextOnPause(true);
		setRenderer(new Renderer());
	}

	@Override
	public void onPause() {
		super.onPause();

		log.verbose("onPause");
	}

	@Override
	public void onResume() {
		super.onResume();

		log.verbose("onResume");
	}

	@Override
	public void onWindowFocusChanged(boolean hasWindowFocus) {
		log.verbose(String.format("onWindowFocusChanged: hasWindowFocus=%b", hasWindowFocus));

		super.onWindowFocusChanged(hasWindowFocus);

		Native.handleWindowFocusChanged(hasWindowFocus);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// getAction keeps pointer-index bits, so secondary-pointer events match no case and go to
		// the superclass; only the primary pointer's coordinates are sent.
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			Native.handleActionDown(event.getX(), event.getY());
			return true;
		case MotionEvent.ACTION_UP:
			Native.handleActionUp(event.getX(), event.getY());
			return true;
		case MotionEvent.ACTION_MOVE:
			Native.handleActionMove(event.getX(), event.getY());
			return true;
		case MotionEvent.ACTION_CANCEL:
			Native.handleActionCancel(event.getX(), event.getY());
			return true;
		}

		return super.onTouchEvent(event);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		log.verbose(String.format("onKeyDown: keyCode=%d", keyCode));

		boolean result = false;

		switch(keyCode) {
		case KeyEvent.KEYCODE_DEL:
			Native.handleDeletePressed();
			break;
		case KeyEvent.KEYCODE_BACK:
			Native.handleBackPressed();
			result = true;
			break;
		case KeyEvent.KEYCODE_ENTER:
			Native.handleEnterPressed();
			break;
		}

		return result;
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		log.verbose(String.format("onKeyUp: keyCode=%d", keyCode));

		// Back is consumed on key up as well, so it never reaches the superclass; other keys get
		// default handling.
		return keyCode != KeyEvent.KEYCODE_BACK ? super.onKeyUp(keyCode, event) : true;
	}
}
