/*
 * Connects the Android side to a native game library that is loaded when the class initializes.
 * Public handle methods wrap each native call in a runnable and pass it to ActionManager, which
 * holds runnables while paused and hands them to a QueueEvent once resumed. Private static methods
 * go the other way: they turn requests into Message codes posted to one of two Handlers,
 * registered through setGameHandler and setPurchasingHandler, or they answer small queries. Static
 * flags track finishing, EGL context, window focus and a pending resume, so that a resume arriving
 * before the context and focus are both present is completed later.
 */
package com.sylarix.royalenvoy;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.sylarix.util.Logger;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Locale;

public class Native
{
    /**
     * what codes for messages posted to gameHandler; the receiving Handler must switch on these
     * same numbers, and every code in this class is distinct, so a single Handler could take both
     * sets without ambiguity.
     */
    public final static int GAME_HANDLER_FINISH = 100;
    public final static int GAME_HANDLER_PLAY_CLIP = 101;
    public final static int GAME_HANDLER_SHOW_KEYBOARD = 102;
    public final static int GAME_HANDLER_DOWNLOAD_MARKETING_XML = 104;
    public final static int GAME_HANDLER_HIDE_KEYBOARD = 103;
    public final static int GAME_HANDLER_BROWSE_RATE_THIS_GAME = 200;
    public final static int GAME_HANDLER_BROWSE_FACEBOOK = 201;
    public final static int GAME_HANDLER_BROWSE_TWITTER = 202;
    public final static int GAME_HANDLER_BROWSE_SEQUEL = 203;
    public final static int GAME_HANDLER_SEND_SYLARIX_NEWS_LETTER = 204;
    public final static int GAME_HANDLER_SEND_TELL_FRIEND_LETTER = 205;
    public final static int GAME_HANDLER_SEND_MORE_FREE_LEVELS_LETTER = 206;
    public final static int GAME_HANDLER_SHOW_RATING_NOTIFICATION = 207;
    public final static int GAME_HANDLER_SHOW_MORE_SYLARIX_GAMES = 208;
    public final static int GAME_HANDLER_KEEP_SCREEN_ON = 400;
    public final static int GAME_HANDLER_KEEP_SCREEN_OFF = 401;
    public final static int GAME_HANDLER_SHOWSHELL = 501;

    /**
     * what codes for messages posted to purchasingHandler; 301 and 303 carry a Bundle (Location,
     * or id plus progress), the others are empty messages.
     */
    public final static int PURCHASING_HANDLER_PURCHASE = 300;
    public final static int PURCHASING_HANDLER_CHARTBOOST = 301;
    public final static int PURCHASING_HANDLER_SHOWACHIEVEMENTS = 302;
    public final static int PURCHASING_HANDLER_PROGRESSACHIEVEMENT = 303;


    /**
     * Static initializers run in textual order, so this block runs before log and the flag fields
     * below are initialized; it must not use log, and giving marketingFree an initializer at its
     * declaration would overwrite the value computed here.
     */
    static
    {
        // Load order puts the runtime and audio libraries before royal-envoy; a library that
        // cannot be loaded throws UnsatisfiedLinkError, which makes Native fail to initialize.
        System.loadLibrary("gnustl_shared");
        System.loadLibrary("openal");
        System.loadLibrary("royal-envoy");

        marketingFree = false;
        
        // Each probe only tests whether a class can be loaded; a hit sets the flag and a miss is
        // swallowed, so marketingFree ends true if any of the three classes exists. Class.forName
        // also initializes each class it finds.
        try
        {
            Class.forName("com.sylarix.royal_envoy.PGameActivity");
            marketingFree = true;
        }
        catch (final ClassNotFoundException e)
        {}

        try
        {
            Class.forName("com.sylarix.royalenvoykr.GameActivityKr");
            marketingFree = true;
        }
        catch (final ClassNotFoundException e)
        {}
        
        try
        {
            Class.forName("com.sylarix.royalenvoypremiumkr.PGameActivity");
            marketingFree = true;
        }
        catch (final ClassNotFoundException e)
        {}
    }

    /**
     * Not instantiable; all state and behaviour are static.
     */
    private Native()
    {
    }

    /**
     * Until this is set, every game-side request below is dropped silently, because each checks
     * gameHandler for null.
     */
    public synchronized static void setGameHandler(final Handler handler)
    {
        log.verbose("setGameHandler");

        gameHandler = handler;
    }

    /**
     * Until this is set, purchase, achievement and location requests are dropped silently.
     */
    public synchronized static void setPurchasingHandler(final Handler handler)
    {
        log.verbose("setPurchasingHandler");

        purchasingHandler = handler;
    }

    /**
     * isFinishing is set only when a handler exists to receive the finish message; once set,
     * handleInitialize refuses work, handleResume and handleEglContextCreated log instead of
     * resuming, and handlePause skips nativePause.
     */
    private synchronized static void finish()
    {
        log.verbose("finish");

        if (gameHandler != null)
        {
            isFinishing = true;
            gameHandler.sendEmptyMessage(GAME_HANDLER_FINISH);
        }
    }

    private static void showShellView() {
        log.verbose("showShellView");
        if (gameHandler != null) {
            gameHandler.sendEmptyMessage(GAME_HANDLER_SHOWSHELL);
        }
    }

    /**
     * Asks up to three classes, tried in order, for the result of a static no-argument
     * shellViewReady via reflection; the first that loads and returns a Boolean decides. Any
     * exception, such as a missing class or method, an instance method invoked with a null target,
     * an inaccessible method, or a null or non-Boolean result, moves on to the next class, and if
     * all three fail the answer is false.
     */
    private static boolean shellViewReady() {
        boolean ready = false;

        try {
            // Check for PurchasingActivity from "inapp" package

            Class<?> purchasingActivityClass = Class.forName("com.sylarix.royalenvoy.inapp.PurchasingActivity");
            Method method = purchasingActivityClass.getDeclaredMethod("shellViewReady");
            ready = (Boolean) method.invoke(null);
        } catch (final Exception e) {
            log.debug(e.toString());

            try {
                // Check for PurchasingActivity in "premium" package

                Class<?> purchasingActivityClass = Class.forName("com.sylarix.royalenvoy.premium.PurchasingActivity");
                Method method = purchasingActivityClass.getDeclaredMethod("shellViewReady");
                ready = (Boolean) method.invoke(null);
            } catch (final Exception e2) {
                log.debug(e2.toString());

                try {
                    // Check for PurchasingActivity in "bn" package

                    Class<?> purchasingActivityClass = Class.forName("com.sylarix.royalenvoy.bn.PurchasingActivity");
                    Method method = purchasingActivityClass.getDeclaredMethod("shellViewReady");
                    ready = (Boolean) method.invoke(null);
                } catch (final Exception e3) {
                    log.debug(e3.toString());
                    ready = false;
                }
            }
        }

        return ready;
    }

    /**
     * Value fixed by the static initializer; false unless one of the probed classes was found.
     */
    private static boolean marketingFree()
    {
        return marketingFree;
    }

    /**
     * Empty message; no Bundle is attached.
     */
    private static void showAchievements()
    {
        if (purchasingHandler != null)
        {
            purchasingHandler.sendEmptyMessage(PURCHASING_HANDLER_SHOWACHIEVEMENTS);
        }
    }

    /**
     * Progress is clamped from above only and then scaled to a percentage: 0.5 becomes 50.0, 1.3
     * becomes 1.0 and then 100.0, while a negative value such as -0.2 passes through as -20.0.
     */
    private static void progressAchievement(String achievementId, float achievementProgress)
    {
        log.verbose("progress achievement: " + achievementId + " - " + achievementProgress);

        if (purchasingHandler != null)
        {
            // cap at 1 and convert to a percentage
            if (achievementProgress > 1.0f)
            {
                achievementProgress = 1.0f;
            }
            achievementProgress *= 100;
            
            final Bundle data = new Bundle();
            data.putString("id", achievementId);
            data.putFloat("progress", achievementProgress);

            // Obtaining the Message without a target works here because sendMessage sets the
            // target to purchasingHandler.
            final Message message = Message.obtain();
            message.setData(data);
            message.what = PURCHASING_HANDLER_PROGRESSACHIEVEMENT;
            
            purchasingHandler.sendMessage(message);
        }
    }

    /**
     * If either probed class is present, the result is ko no matter what the device is set to.
     * Otherwise the device language is kept only when it is one of six listed codes, so a device
     * set to German returns de and one set to Portuguese returns en.
     */
    private static String getLocaleLanguage()
    {
        log.verbose("getLocaleLanguage");
        
        String localeLanguage;
        
        try
        {
            Class.forName("com.sylarix.royalenvoykr.GameActivityKr");
            localeLanguage = "ko";
        }
        catch (final ClassNotFoundException e)
        {
            try
            {
                Class.forName("com.sylarix.royalenvoypremiumkr.PGameActivity");
                localeLanguage = "ko";
            }
            catch (final ClassNotFoundException e2)
            {
                // The default locale is read on every call, so a language change takes effect on
                // the next call.
                localeLanguage = Locale.getDefault().getLanguage();
                if (!localeLanguage.equals("es") && !localeLanguage.equals("de") && !localeLanguage.equals("ru") && !localeLanguage.equals("it") && !localeLanguage.equals("fr") && !localeLanguage.equals("nl"))
                {
                    localeLanguage = "en";
                }
            }
        }

        return localeLanguage;

    }

    private static void downloadMarketingXml()
    {
        log.verbose("downloadMarketingXml");

        if (gameHandler != null)
        {
            gameHandler.sendEmptyMessage(GAME_HANDLER_DOWNLOAD_MARKETING_XML);
        }
    }

    /**
     * Message.obtain with the handler binds the target that sendToTarget needs; the three values
     * travel under the Extra keys, which a receiver must use to read them back.
     */
    private static void playClip(String clipName, String playerName, boolean hasMute)
    {
        log.verbose(String.format("playClip: clipName=%s, playerName=%s, hasMute=%b", clipName, playerName, hasMute));

        if (gameHandler != null)
        {
            final Bundle extras = new Bundle();
            extras.putString("ExtraClipName", clipName);
            extras.putString("ExtraPlayerName", playerName);
            extras.putBoolean("ExtraHasMute", hasMute);

            final Message playClip = Message.obtain(gameHandler, Native.GAME_HANDLER_PLAY_CLIP);
            playClip.setData(extras);
            playClip.sendToTarget();
        }
    }

    private static void showKeyboard()
    {
        log.verbose("showKeyboard");

        if (gameHandler != null)
        {
            gameHandler.sendEmptyMessage(GAME_HANDLER_SHOW_KEYBOARD);
        }
    }

    /**
     * Public, unlike showKeyboard, so Java code can also ask for the keyboard to be hidden.
     */
    public static void hideKeyboard()
    {
        log.verbose("hideKeyboard");

        if (gameHandler != null)
        {
            gameHandler.sendEmptyMessage(GAME_HANDLER_HIDE_KEYBOARD);
        }
    }

    /**
     * This and each sender through showMoreSylarixGames post one empty message to gameHandler and
     * do nothing while it is unset; the code alone identifies the request.
     */
    private static void browseRateThisGame()
    {
        log.verbose("browseRateThisGame");

        if (gameHandler != null)
        {
            gameHandler.sendEmptyMessage(GAME_HANDLER_BROWSE_RATE_THIS_GAME);
        }
    }

    private static void browseFacebook()
    {
        log.verbose("browseFacebook");

        if (gameHandler != null)
        {
            gameHandler.sendEmptyMessage(GAME_HANDLER_BROWSE_FACEBOOK);
        }
    }

    private static void browseTwitter()
    {
        log.verbose("browseTwitter");

        if (gameHandler != null)
        {
            gameHandler.sendEmptyMessage(GAME_HANDLER_BROWSE_TWITTER);
        }
    }

    private static void browseSequel()
    {
        log.verbose("browseSequel");

        if (gameHandler != null)
        {
            gameHandler.sendEmptyMessage(GAME_HANDLER_BROWSE_SEQUEL);
        }
    }

    private static void sendSylarixNewsLetter()
    {
        log.verbose("sendSylarixNewsLetter");

        if (gameHandler != null)
        {
            gameHandler.sendEmptyMessage(GAME_HANDLER_SEND_SYLARIX_NEWS_LETTER);
        }
    }

    private static void sendTellFriendLetter()
    {
        log.verbose("sendTellFriendLetter");

        if (gameHandler != null)
        {
            gameHandler.sendEmptyMessage(GAME_HANDLER_SEND_TELL_FRIEND_LETTER);
        }
    }

    private static void sendMoreFreeLevelsLetter()
    {
        log.verbose("sendMoreFreeLevelsLetter");

        if (gameHandler != null)
        {
            gameHandler.sendEmptyMessage(GAME_HANDLER_SEND_MORE_FREE_LEVELS_LETTER);
        }
    }

    private static void showRatingNotification()
    {
        log.verbose("showRatingNotification");

        if (gameHandler != null)
        {
            gameHandler.sendEmptyMessage(GAME_HANDLER_SHOW_RATING_NOTIFICATION);
        }
    }

    private static void showMoreSylarixGames()
    {
        log.verbose("showMoreSylarixGames");

        if (gameHandler != null)
        {
            gameHandler.sendEmptyMessage(GAME_HANDLER_SHOW_MORE_SYLARIX_GAMES);
        }
    }

    private static void purchase() {
        log.verbose("purchase");

        if (purchasingHandler != null) {
            purchasingHandler.sendEmptyMessage(PURCHASING_HANDLER_PURCHASE);
        }
    }

    /**
     * The location integer is passed unchanged in the Bundle under Location, alongside the what
     * code.
     */
    private static void showChartboost(int location) {
        log.verbose("showChartboost");

        if (purchasingHandler != null) {
            Message msg = Message.obtain();
            Bundle data = new Bundle();
            data.putInt("Location", location);
            msg.setData(data);
            msg.what = PURCHASING_HANDLER_CHARTBOOST;

            purchasingHandler.sendMessage(msg);
        }
    }

    /**
     * Only posts the request; the Handler processes it later on its own looper thread.
     */
    private static void keepScreenOn()
    {
        log.verbose("keepScreenOn");

        if (gameHandler != null)
        {
            gameHandler.sendEmptyMessage(GAME_HANDLER_KEEP_SCREEN_ON);
        }
    }

    private static void keepScreenOff()
    {
        log.verbose("keepScreenOff");

        if (gameHandler != null)
        {
            gameHandler.sendEmptyMessage(GAME_HANDLER_KEEP_SCREEN_OFF);
        }
    }

    /**
     * Defers native initialization through ActionManager, so it runs only once handed to a
     * QueueEvent: at once if resumed, otherwise at the next resume or pause flush. The five
     * strings are captured as given. While finishing, or with no queue set, the request is logged
     * and dropped.
     */
    public synchronized static void handleInitialize(final String dataPath, final String mainResourcePath, final String mainResourcePrefix, final String patchResourcePath, final String patchResourcePrefix)
    {
        log.verbose(String.format("handleInitialize: dataPath=%s, mainResourcePath=%s, mainResourcePrefix=%s, patchResourcePath=%s, patchResourcePrefix=%s", dataPath, mainResourcePath, mainResourcePrefix, patchResourcePath, patchResourcePrefix));

        if (isFinishing)
        {
            log.error("handleInitialize: is finishing");
        }
        else
        {
            ActionManager.queueAction(new Runnable()
            {
                @Override
                public void run()
                {
                    nativeInitialize(dataPath, mainResourcePath, mainResourcePrefix, patchResourcePath, patchResourcePrefix);
                }
            });
        }
    }

    /**
     * Unlike handleInitialize, this does not check isFinishing.
     */
    public synchronized static void handleEnableGameCircle() {
        log.verbose("handleEnableGameCircle");

        ActionManager.queueAction(new Runnable() {
            @Override
            public void run() {
                nativeEnableGameCircle();
            }
        });
    }

    /**
     * hasEglContext is recorded even while finishing. A resume that arrived earlier without a
     * context completes here once focus is also present; clearing isResuming first stops a later
     * focus change from resuming a second time.
     */
    public synchronized static void handleEglContextCreated()
    {
        log.verbose("handleEglContextCreated");

        hasEglContext = true;
        if (isFinishing)
        {
            log.error("handleEglContextCreated: is finishing");
        }
        else if (isResuming && hasFocus)
        {
            isResuming = false;
            ActionManager.resume();
        }
    }

    /**
     * The parameter shadows the field, hence Native.hasFocus. This is the second place a pending
     * resume can complete: not finishing, a pending resume, an EGL context and focus must all
     * hold, so whichever of the context and focus events comes last triggers ActionManager.resume.
     */
    public synchronized static void handleWindowFocusChanged(final boolean hasFocus)
    {
        log.verbose(String.format("handleWindowFocusChanged: hasWindowFocus=%b", hasFocus));

        Native.hasFocus = hasFocus;

        log.verbose(String.valueOf(isFinishing) + " : " + String.valueOf(isResuming) + " : " + String.valueOf(hasEglContext) + " : " + String.valueOf(Native.hasFocus));
        if (!isFinishing && isResuming && hasEglContext && Native.hasFocus)
        {
            isResuming = false;
            ActionManager.resume();
        }
    }

    /**
     * Both non-finishing branches queue nativeResume and resume ActionManager at once; they differ
     * only in isResuming. For example, a resume with focus false leaves isResuming true, and a
     * later focus gain with a context present clears it and calls ActionManager.resume again.
     */
    public synchronized static void handleResume()
    {
        log.verbose("handleResume");

        if (isFinishing)
        {
            log.warning("handleResume: is finishing");
            isResuming = false;
        }
        else if (hasEglContext && hasFocus)
        {
            log.verbose("handleResume1");

            isResuming = false;
            // Queued before resume, so when paused nativeResume lands behind any buffered actions
            // and is handed over after them in the same flush.
            ActionManager.queueAction(new Runnable()
            {
                @Override
                public void run()
                {
                    nativeResume();
                }
            });
            ActionManager.resume();
        }
        else
        {
            log.verbose("handleResume2");

            isResuming = true;
            ActionManager.queueAction(new Runnable()
            {
                @Override
                public void run()
                {
                    nativeResume();
                }
            });
            ActionManager.resume();
        }
    }

    /**
     * isResuming is cleared so that a pending resume cannot complete after a pause. When
     * ActionManager is resumed, nativePause goes straight to the queue; pause then clears the
     * resumed state, flushes the buffer and calls onPause, so the native pause is always handed
     * over before onPause. ActionManager is paused even when finishing.
     */
    public synchronized static void handlePause()
    {
        log.verbose("handlePause");

        isResuming = false;
        if (!isFinishing)
        {
            ActionManager.queueAction(new Runnable()
            {
                @Override
                public void run()
                {
                    nativePause();
                }
            });
        }
        ActionManager.pause();
    }

    /**
     * This and the handlers after it only wrap one native call in a runnable, capturing the
     * arguments as final values; the runnables reach the QueueEvent in the order the handlers were
     * called.
     */
    public synchronized static void handleClipFinished()
    {
        log.verbose("handleClipFinished");

        ActionManager.queueAction(new Runnable()
        {
            @Override
            public void run()
            {
                nativeClipFinished();
            }
        });
    }

    public synchronized static void handleRatingNotificationOpened()
    {
        log.verbose("handleRatingNotificationOpened");

        ActionManager.queueAction(new Runnable()
        {
            @Override
            public void run()
            {
                nativeRatingNotificationOpened();
            }
        });
    }

    public synchronized static void handleRatingNotificationCanceled(final boolean isDisabled)
    {
        log.verbose(String.format("handleRatingNotificationCanceled: isDisabled=%b", isDisabled));

        ActionManager.queueAction(new Runnable()
        {
            @Override
            public void run()
            {
                nativeRatingNotificationCanceled(isDisabled);
            }
        });
    }

    public synchronized static void handleMpgPageOpened()
    {
        log.verbose("handleMpgPageOpened");

        ActionManager.queueAction(new Runnable()
        {
            @Override
            public void run()
            {
                nativeMpgPageOpened();
            }
        });
    }

    /**
     * All eight values reach nativeCheckMarketing unchanged and in the same order.
     */
    public synchronized static void handleCheckMarketing(final String updateDate, final boolean hasNew, final String first, final String message, final String inapp, final int discount, final boolean hasTrial, final String full)
    {
        log.verbose(String.format("handleCheckMarketing: updateDate=%s, hasNew=%b, first=%s, message=%s, inapp=%s, discount=%d, hasTrial=%b, full=%s", updateDate, hasNew, first, message, inapp, discount, hasTrial, full));

        ActionManager.queueAction(new Runnable()
        {
            @Override
            public void run()
            {
                nativeCheckMarketing(updateDate, hasNew,  first,  message,  inapp, discount, hasTrial, full);
            }
        });
    }

    public synchronized static void handleCheckPurchasing(final boolean isFull)
    {
        log.verbose(String.format("handleCheckPurchasing: isFull=%b", isFull));

        ActionManager.queueAction(new Runnable()
        {
            @Override
            public void run()
            {
                nativeCheckPurchasing(isFull);
            }
        });
    }

    public synchronized static void handleBackPressed()
    {
        log.verbose("handleBackPressed");

        ActionManager.queueAction(new Runnable()
        {
            @Override
            public void run()
            {
                nativeBackPressed();
            }
        });
    }

    public synchronized static void handleEnterPressed()
    {
        log.verbose("handleEnterPressed");

        ActionManager.queueAction(new Runnable()
        {
            @Override
            public void run()
            {
                nativeEnterPressed();
            }
        });
    }

    public synchronized static void handleDeletePressed()
    {
        log.verbose("handleDeletePressed");

        ActionManager.queueAction(new Runnable()
        {
            @Override
            public void run()
            {
                nativeDeletePressed();
            }
        });
    }

    /**
     * The input is a String rather than a char, so it can carry several characters or a surrogate
     * pair.
     */
    public synchronized static void handleKeyPressed(final String insertText)
    {
        log.verbose(String.format("handleKeyPressed: unicodeChar=%s", insertText));

        ActionManager.queueAction(new Runnable()
        {
            @Override
            public void run()
            {
                nativeKeyPressed(insertText);
            }
        });
    }

    public synchronized static void handleActionDown(final float x, final float y)
    {
        log.verbose(String.format("handleActionDown: x=%f, y=%f", x, y));

        ActionManager.queueAction(new Runnable()
        {
            @Override
            public void run()
            {
                nativeTouchDown(x, y);
            }
        });
    }

    public synchronized static void handleActionMove(final float x, final float y)
    {
        log.verbose(String.format("handleActionMove: x=%f, y=%f", x, y));

        ActionManager.queueAction(new Runnable()
        {
            @Override
            public void run()
            {
                nativeTouchMove(x, y);
            }
        });
    }

    /**
     * A cancel reaches the native side as a touch-up at the given point, so there it looks the
     * same as handleActionUp.
     */
    public synchronized static void handleActionCancel(final float x, final float y)
    {
        log.verbose(String.format("handleActionCancel: x=%f, y=%f", x, y));

        ActionManager.queueAction(new Runnable()
        {
            @Override
            public void run()
            {
                nativeTouchUp(x, y);
            }
        });
    }

    public synchronized static void handleActionUp(final float x, final float y)
    {
        log.verbose(String.format("handleActionUp: x=%f, y=%f", x, y));

        ActionManager.queueAction(new Runnable()
        {
            @Override
            public void run()
            {
                nativeTouchUp(x, y);
            }
        });
    }

    /**
     * Must be called before any handler that queues work: until then queueAction logs and discards
     * every action, and resume and pause only log errors.
     */
    public synchronized static void setQueueEvent(final QueueEvent queueEvent)
    {
        ActionManager.setQueueEvent(queueEvent);
    }

    /**
     * Implemented in the libraries loaded by the static block; every call site here reaches these
     * only through a runnable passed to the QueueEvent.
     */
    private native static void nativeInitialize(String dataPath, String mainResourcePath, String mainResourcePrefix, String patchResourcePath, String patchResourcePrefix);
    private native static void nativeEnableGameCircle();
    private native static void nativeBackPressed();
    private native static void nativeResume();
    private native static void nativePause();
    private native static void nativeClipFinished();
    private native static void nativeRatingNotificationOpened();
    private native static void nativeRatingNotificationCanceled(boolean isDisabled);
    private native static void nativeMpgPageOpened();
    private native static void nativeCheckMarketing(String updateDate, boolean hasNew, String first, String message, String inapp, int discount, boolean hasTrial, String full);
    private native static void nativeCheckPurchasing(boolean isFull);
    private native static void nativeEnterPressed();
    private native static void nativeDeletePressed();
    private native static void nativeKeyPressed(String unicodeChar);
    private native static void nativeTouchDown(float x, float y);
    private native static void nativeTouchMove(float x, float y);
    private native static void nativeTouchUp(float x, float y);

    /**
     * Supplied through setQueueEvent: queueEvent receives each action to run, and onResume and
     * onPause are called only after every buffered action has been passed to queueEvent.
     */
    public interface QueueEvent
    {
        public void onResume();
        public void onPause();
        public void queueEvent(Runnable runnable);
    }

    /**
     * Buffers actions while paused and forwards them while resumed. It has no locking of its own;
     * every call into it comes from a synchronized static method of Native, so the calls are
     * serialized on the Native class lock.
     */
    private final static class ActionManager
    {
        private final static Logger log = new Logger(ActionManager.class.getSimpleName());

        /**
         * Null until setQueueEvent; while null, queued actions are lost and resume and pause only
         * log.
         */
        private static QueueEvent queue = null;
        /**
         * Starts false, so actions queued before the first resume are buffered.
         */
        private static boolean isResumed = false;
        /**
         * FIFO buffer of actions queued while paused, emptied by push.
         */
        private static ArrayList<Runnable> actionList = new ArrayList<Runnable>();

        public static void setQueueEvent(final QueueEvent queueEvent)
        {
            log.verbose("setQueueEvent");

            queue = queueEvent;
        }

        /**
         * Three outcomes: with no queue the action is logged and lost, while resumed it goes
         * straight to the queue, otherwise it is appended to actionList to wait for the next
         * resume or pause.
         */
        public static void queueAction(final Runnable action)
        {
            if (queue == null)
            {
                log.error("queueAction: queue is null");
            }
            else if (isResumed)
            {
                queue.queueEvent(action);

            }
            else
            {
                actionList.add(action);
            }
        }

        /**
         * Flushing before onResume hands buffered actions over ahead of anything queued later.
         * isResumed becomes true even with no queue, but queueAction still discards while queue is
         * null.
         */
        public static void resume()
        {
            log.verbose("resume");

            if (queue != null)
            {
                push();
                queue.onResume();
            }
            else
            {
                log.error("resume: queue is null");
            }

            isResumed = true;
        }

        public static void pause()
        {
            log.verbose("pause");

            // Cleared before the flush so that actions queued after this call are buffered rather
            // than sent after onPause.
            isResumed = false;
            if (queue != null)
            {
                push();
                queue.onPause();
            }
            else
            {
                log.error("pause: queue is null");
            }
        }

        /**
         * Drains oldest first with remove(0), keeping FIFO order at the cost of shifting the list
         * on each removal; both callers check queue for null before calling.
         */
        private static void push()
        {
            while (!actionList.isEmpty())
            {
                queue.queueEvent(actionList.remove(0));
            }
        }
    }

    private final static Logger log = new Logger(Native.class.getSimpleName());

    private static boolean marketingFree;

    /**
     * Both handlers stay null until their setters run, and every sender checks them before
     * posting.
     */
    private static Handler gameHandler;
    private static Handler purchasingHandler;
    /**
     * Set only by finish; read by the lifecycle handlers to refuse or skip work.
     */
    private static boolean isFinishing = false;
    private static boolean hasEglContext = false;
    private static boolean hasFocus = false;
    /**
     * True while a resume is pending: handleResume ran before an EGL context and window focus were
     * both present.
     */
    private static boolean isResuming = false;
}
