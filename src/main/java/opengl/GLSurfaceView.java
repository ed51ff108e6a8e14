package opengl;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Android's own GLSurfaceView, under the name the game's views extend.
 */
public class GLSurfaceView extends android.opengl.GLSurfaceView
{
	public GLSurfaceView(Context context)
	{
		super(context);
	}

	public GLSurfaceView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}
}
