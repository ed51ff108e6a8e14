package com.sylarix.royalenvoy;

import android.content.Intent;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The tests' side of the engine: a render queue that keeps what Native queues, calls into
 * Native as the engine does, and the lines that the engine stand-in prints.
 */
class Engine implements Native.QueueEvent
{
	/**
	 * What Native hands to queueEvent is kept here and runs only when run() is called, in order.
	 */
	final List<Runnable> queued = new ArrayList<Runnable>();
	final List<String> events = new ArrayList<String>();

	public void onResume()
	{
		events.add("onResume");
	}

	public void onPause()
	{
		events.add("onPause");
	}

	public void queueEvent(Runnable runnable)
	{
		queued.add(runnable);
	}

	/** Runs what was queued, in order, and returns the lines that the stand-in printed. */
	List<String> run() throws Exception
	{
		// NATIVE_LOG names the file the engine appends its lines to. It must be set, or the file
		// opens fail.
		String log = System.getenv("NATIVE_LOG");
		// The length is marked before running, so only lines written by this run are returned.
		long mark = length(log);
		for (Runnable runnable : queued)
		{
			runnable.run();
		}
		queued.clear();
		try (RandomAccessFile file = new RandomAccessFile(log, "r"))
		{
			// Assumes one run writes less than 2 GB, since the length is cast to int.
			byte[] bytes = new byte[(int) (file.length() - mark)];
			file.seek(mark);
			file.readFully(bytes);
			String text = new String(bytes, StandardCharsets.UTF_8);
			// "".split would give one empty line, so empty output becomes an empty list.
			return text.isEmpty() ? new ArrayList<String>() : Arrays.asList(text.split("\n"));
		}
	}

	private static long length(String log) throws Exception
	{
		// Opening with "rw" creates the file when absent, so the first mark is 0 and the later "r"
		// open does not fail.
		try (RandomAccessFile file = new RandomAccessFile(log, "rw"))
		{
			return file.length();
		}
	}

	/** Calls one of Native's engine-facing methods, as the engine does. */
	static Object call(String name, Object... args) throws Exception
	{
		// Takes the first method with this name, so overloads are not told apart. It must be
		// static, because invoke gets no target, and the args must fit its parameters exactly.
		for (Method method : Native.class.getDeclaredMethods())
		{
			if (method.getName().equals(name))
			{
				method.setAccessible(true);
				return method.invoke(null, args);
			}
		}
		throw new NoSuchMethodException(name);
	}

	/** Native's state is static: each test starts from a fresh game with this queue. */
	Engine reset() throws Exception
	{
		// These private static fields are set by name, so renaming any of them in Native breaks
		// every test.
		for (String name : new String[] { "isFinishing", "hasEglContext", "hasFocus", "isResuming" })
		{
			set(Native.class, name, false);
		}
		// Looked up by its binary name, since the nested class is not reachable from here.
		Class<?> manager = Class.forName(Native.class.getName() + "$ActionManager");
		set(manager, "isResumed", false);
		set(manager, "actionList", new ArrayList<Runnable>());
		Native.setQueueEvent(this);
		return this;
	}

	private static void set(Class<?> cls, String name, Object value) throws Exception
	{
		Field field = cls.getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, value);
	}

	static GameActivity.Constants constants(String uriStore, String urlMarketingXml)
	{
		return new GameActivity.Constants("Royal Envoy", "/data/game", "news@studio.example", "levels@studio.example",
				urlMarketingXml, "http://content.studio.example/mpg.html", uriStore,
				"http://play.google.com/store/apps/details?id=com.sylarix.royalenvoy",
				new GameActivity.Constants.ResourcePackage("/obb/main.obb", "m/"),
				new GameActivity.Constants.ResourcePackage("/obb/patch.obb", "p/"));
	}

	/** Starts the game as the launcher does, with this queue in place of the renderer's. */
	ActivityController<GameActivity> start(GameActivity.Constants constants) throws Exception
	{
		reset();
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), GameActivity.class)
				.putExtra(GameActivity.EXTRA_CONSTANTS, constants);
		ActivityController<GameActivity> controller = Robolectric.buildActivity(GameActivity.class, intent).create();
		// Set again after create(), so what start, resume and focus queue arrives here rather than
		// at the renderer's queue.
		Native.setQueueEvent(this);
		// Focus is given because the engine is resumed only once the window has it.
		return controller.start().resume().visible().windowFocusChanged(true);
	}
}
