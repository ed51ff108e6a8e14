package com.sylarix.downloader;

public final class R {

  public final static class layout {
    public final static int downloader_activity = 0x7f030001;
    public final static int status_bar_ongoing_event_progress_bar = 0x7f030004;
  }

  public final static class id {
    public final static int appIcon = 0x7f09000f;
    public final static int description = 0x7f090015;
    public final static int downloader_background_image = 0x7f090006;
    public final static int downloader_pause_button = 0x7f090007;
    public final static int downloader_progress_bar = 0x7f090008;
    public final static int downloader_progress_text = 0x7f090009;
    public final static int downloader_status_text = 0x7f09000a;
    public final static int notificationLayout = 0x7f09000e;
    public final static int progress_bar = 0x7f090014;
    public final static int progress_bar_frame = 0x7f090013;
    public final static int progress_text = 0x7f090010;
    public final static int time_remaining = 0x7f090012;
    public final static int title = 0x7f090011;
  }

  public final static class drawable {
    public final static int downloader_background = 0x7f020007;
    public final static int notify_panel_notification_icon_bg = 0x7f020009;
  }

  public final static class style {
    public final static int ButtonBackground = 0x7f080003;
    public final static int NotificationText = 0x7f080000;
    public final static int NotificationTextSecondary = 0x7f080004;
    public final static int NotificationTextShadow = 0x7f080001;
    public final static int NotificationTitle = 0x7f080002;
    public final static int Widget = 0x7f080005;
    public final static int Widget_ProgressBar = 0x7f080006;
    public final static int Widget_ProgressBar_Small = 0x7f080007;
  }

  public final static class string {
    public final static int downloader_pause = 0x7f070017;
    public final static int downloader_resume = 0x7f070018;
    public final static int downloader_finish = 0x7f07001a;
    public final static int downloader_complete = 0x7f070019;
    public final static int kilobytes_per_second = 0x7f070014;
    public final static int notification_download_complete = 0x7f070000;
    public final static int notification_download_failed = 0x7f070001;
    public final static int state_unknown = 0x7f070002;
    public final static int state_idle = 0x7f070003;
    public final static int state_fetching_url = 0x7f070004;
    public final static int state_connecting = 0x7f070005;
    public final static int state_downloading = 0x7f070006;
    public final static int state_completed = 0x7f070007;
    public final static int state_paused_network_unavailable = 0x7f070008;
    public final static int state_paused_by_request = 0x7f07000a;
    public final static int state_paused_wifi_unavailable = 0x7f07000b;
    public final static int state_paused_network_setup_failure = 0x7f070009;
    public final static int state_paused_wifi_disabled = 0x7f07000c;
    public final static int state_paused_roaming = 0x7f07000d;
    public final static int state_paused_sdcard_unavailable = 0x7f07000e;
    public final static int state_failed_unlicensed = 0x7f07000f;
    public final static int state_failed_fetching_url = 0x7f070010;
    public final static int state_failed_sdcard_full = 0x7f070011;
    public final static int state_failed_cancelled = 0x7f070012;
    public final static int state_failed = 0x7f070013;
    public final static int time_remaining = 0x7f070015;
    public final static int time_remaining_notification = 0x7f070016;
  }
}
