package com.galbenex;

public final class R {
    private R() {
    }

    public static final class string {
        private string() {
        }

        public static int ad_sponsored = 0x7f0d0000;
        public static int age_days = 0x7f0d0001;
        public static int age_hours = 0x7f0d0002;
        public static int age_minutes = 0x7f0d0003;
        public static int air_estimated_at = 0x7f0d0004;
        public static int air_index_1 = 0x7f0d0005;
        public static int air_index_2 = 0x7f0d0006;
        public static int air_index_3 = 0x7f0d0007;
        public static int air_index_4 = 0x7f0d0008;
        public static int air_index_5 = 0x7f0d0009;
        public static int air_index_6 = 0x7f0d000a;
        public static int air_index_of = 0x7f0d000b;
        public static int air_measured = 0x7f0d000c;
        public static int air_measured_at = 0x7f0d000d;
        public static int air_model = 0x7f0d000e;
        public static int air_no2 = 0x7f0d000f;
        public static int air_no_index = 0x7f0d0010;
        public static int air_o3 = 0x7f0d0011;
        public static int air_outdated = 0x7f0d0012;
        public static int air_pm10 = 0x7f0d0013;
        public static int air_pm25 = 0x7f0d0014;
        public static int air_pollen = 0x7f0d0015;
        public static int air_pollen_source = 0x7f0d0016;
        public static int air_so2 = 0x7f0d0017;
        public static int air_source = 0x7f0d0018;
        public static int air_source_licence = 0x7f0d0019;
        public static int air_station = 0x7f0d001a;
        public static int air_station_km = 0x7f0d001b;
        public static int air_title = 0x7f0d001c;
        public static int app_name = 0x7f0d001e;
        public static int attention_frost = 0x7f0d001f;
        public static int attention_heat = 0x7f0d0020;
        public static int attention_ice = 0x7f0d0021;
        public static int attention_other = 0x7f0d0022;
        public static int attention_rain = 0x7f0d0023;
        public static int attention_snow = 0x7f0d0024;
        public static int attention_storm = 0x7f0d0025;
        public static int attention_uv = 0x7f0d0026;
        public static int attention_warning = 0x7f0d0027;
        public static int attention_watch = 0x7f0d0028;
        public static int attention_wind = 0x7f0d0029;
        public static int city_label = 0x7f0d0031;
        public static int cms_http = 0x7f0d0034;
        public static int cms_http_blocked = 0x7f0d0035;
        public static int cms_https = 0x7f0d0036;
        public static int compass_e = 0x7f0d0037;
        public static int compass_n = 0x7f0d0038;
        public static int compass_ne = 0x7f0d0039;
        public static int compass_nw = 0x7f0d003a;
        public static int compass_s = 0x7f0d003b;
        public static int compass_se = 0x7f0d003c;
        public static int compass_sw = 0x7f0d003d;
        public static int compass_w = 0x7f0d003e;
        public static int demo_badge = 0x7f0d0041;
        public static int details_attention = 0x7f0d0042;
        public static int details_feels = 0x7f0d0043;
        public static int details_gusts = 0x7f0d0044;
        public static int details_no_attention = 0x7f0d0045;
        public static int details_pressure = 0x7f0d0046;
        public static int details_rain_chance = 0x7f0d0047;
        public static int details_rain_today = 0x7f0d0048;
        public static int details_sunrise = 0x7f0d0049;
        public static int details_sunset = 0x7f0d004a;
        public static int details_title = 0x7f0d004b;
        public static int details_uv = 0x7f0d004c;
        public static int details_wind = 0x7f0d004d;
        public static int details_wind_from = 0x7f0d004e;
        public static int format_canonical = 0x7f0d0084;
        public static int format_mapped = 0x7f0d0085;
        public static int info_android = 0x7f0d0088;
        public static int info_cfg_expires = 0x7f0d0089;
        public static int info_cfg_hash = 0x7f0d008a;
        public static int info_cfg_issued = 0x7f0d008b;
        public static int info_cfg_none = 0x7f0d008c;
        public static int info_cfg_note = 0x7f0d008d;
        public static int info_cfg_version = 0x7f0d008e;
        public static int info_close_hint = 0x7f0d008f;
        public static int info_cms_address = 0x7f0d0090;
        public static int info_code_valid_until = 0x7f0d0091;
        public static int info_config_version = 0x7f0d0092;
        public static int info_demo_connect = 0x7f0d0093;
        public static int info_demo_connect_hint = 0x7f0d0094;
        public static int info_device_id = 0x7f0d0095;
        public static int info_encryption = 0x7f0d0096;
        public static int info_free_storage = 0x7f0d0097;
        public static int info_free_storage_value = 0x7f0d0098;
        public static int info_hardware_id = 0x7f0d0099;
        public static int info_ip = 0x7f0d009a;
        public static int info_issues_count = 0x7f0d009b;
        public static int info_issues_more = 0x7f0d009c;
        public static int info_issues_none = 0x7f0d009d;
        public static int info_key_fingerprint = 0x7f0d009e;
        public static int info_last_attempt = 0x7f0d009f;
        public static int info_last_success = 0x7f0d00a0;
        public static int info_local_time = 0x7f0d00a1;
        public static int info_model = 0x7f0d00a2;
        public static int info_next_days = 0x7f0d00a3;
        public static int info_no = 0x7f0d00a4;
        public static int info_no_network = 0x7f0d00a5;
        public static int info_none = 0x7f0d00a6;
        public static int info_not_configured = 0x7f0d00a7;
        public static int info_page_fmt = 0x7f0d00a8;
        public static int info_paired = 0x7f0d00a9;
        public static int info_pairing_code = 0x7f0d00aa;
        public static int info_pairing_howto = 0x7f0d00ab;
        public static int info_radio_box_muted = 0x7f0d00ac;
        public static int info_radio_box_quiet = 0x7f0d00ad;
        public static int info_radio_box_sound = 0x7f0d00ae;
        public static int info_radio_connecting = 0x7f0d00af;
        public static int info_radio_off = 0x7f0d00b0;
        public static int info_radio_paused = 0x7f0d00b1;
        public static int info_radio_playing = 0x7f0d00b2;
        public static int info_radio_retrying = 0x7f0d00b3;
        public static int info_radio_state = 0x7f0d00b4;
        public static int info_radio_station = 0x7f0d00b5;
        public static int info_radio_stream = 0x7f0d00b6;
        public static int info_radio_volume = 0x7f0d00b7;
        public static int info_radio_volume_ducked = 0x7f0d00b8;
        public static int info_radio_volume_value = 0x7f0d00b9;
        public static int info_section_app = 0x7f0d00ba;
        public static int info_section_cms = 0x7f0d00bb;
        public static int info_section_config = 0x7f0d00bc;
        public static int info_section_device = 0x7f0d00bd;
        public static int info_section_pairing = 0x7f0d00be;
        public static int info_section_radio = 0x7f0d00bf;
        public static int info_section_sources = 0x7f0d00c0;
        public static int info_sources_none = 0x7f0d00c1;
        public static int info_src_cms = 0x7f0d00c2;
        public static int info_src_cms_polled = 0x7f0d00c3;
        public static int info_src_cred = 0x7f0d00c4;
        public static int info_src_delivered = 0x7f0d00c5;
        public static int info_src_demo = 0x7f0d00c6;
        public static int info_src_failing = 0x7f0d00c7;
        public static int info_src_format = 0x7f0d00c8;
        public static int info_src_last = 0x7f0d00c9;
        public static int info_src_manual = 0x7f0d00ca;
        public static int info_src_no_poll = 0x7f0d00cb;
        public static int info_src_no_reading = 0x7f0d00cc;
        public static int info_src_not_delivered = 0x7f0d00cd;
        public static int info_src_ok = 0x7f0d00ce;
        public static int info_src_poll = 0x7f0d00cf;
        public static int info_src_poll_value = 0x7f0d00d0;
        public static int info_src_protocol = 0x7f0d00d1;
        public static int info_src_sensor = 0x7f0d00d2;
        public static int info_src_state = 0x7f0d00d3;
        public static int info_src_topic = 0x7f0d00d4;
        public static int info_src_type = 0x7f0d00d5;
        public static int info_src_url = 0x7f0d00d6;
        public static int info_state_failed = 0x7f0d00d7;
        public static int info_state_offline = 0x7f0d00d8;
        public static int info_state_rejected = 0x7f0d00d9;
        public static int info_state_synced = 0x7f0d00da;
        public static int info_state_trial_ended = 0x7f0d00db;
        public static int info_state_unpaired = 0x7f0d00dc;
        public static int info_state_waiting = 0x7f0d00dd;
        public static int info_sync_detail = 0x7f0d00de;
        public static int info_sync_state = 0x7f0d00df;
        public static int info_tenant = 0x7f0d00e0;
        public static int info_title = 0x7f0d00e1;
        public static int info_updates = 0x7f0d00e2;
        public static int info_updates_cms = 0x7f0d00e3;
        public static int info_updates_play = 0x7f0d00e4;
        public static int info_version = 0x7f0d00e5;
        public static int info_world_clocks = 0x7f0d00e6;
        public static int info_yes = 0x7f0d00e7;
        public static int issue_cleartext_blocked = 0x7f0d00e8;
        public static int issue_clock_skew = 0x7f0d00e9;
        public static int issue_cms_sensor_missing = 0x7f0d00ea;
        public static int issue_config_expired = 0x7f0d00eb;
        public static int issue_config_fallback = 0x7f0d00ec;
        public static int issue_media_failed = 0x7f0d00ed;
        public static int issue_media_skipped = 0x7f0d00ee;
        public static int issue_not_paired = 0x7f0d00ef;
        public static int issue_perm_installs = 0x7f0d00f0;
        public static int issue_perm_overlay = 0x7f0d00f1;
        public static int issue_source_down = 0x7f0d00f2;
        public static int issue_sync_failed = 0x7f0d00f3;
        public static int issue_sync_rejected = 0x7f0d00f4;
        public static int issue_trial_ended = 0x7f0d00f5;
        public static int issue_unpaired = 0x7f0d00f6;
        public static int metric_air = 0x7f0d0130;
        public static int metric_humidity = 0x7f0d0131;
        public static int metric_water = 0x7f0d0132;
        public static int moon_first_quarter = 0x7f0d0133;
        public static int moon_full = 0x7f0d0134;
        public static int moon_last_quarter = 0x7f0d0135;
        public static int moon_new = 0x7f0d0136;
        public static int moon_waning_crescent = 0x7f0d0137;
        public static int moon_waning_gibbous = 0x7f0d0138;
        public static int moon_waxing_crescent = 0x7f0d0139;
        public static int moon_waxing_gibbous = 0x7f0d013a;
        public static int mtc_av_1 = 0x7f0d013b;
        public static int mtc_av_2 = 0x7f0d013c;
        public static int mtc_av_3 = 0x7f0d013d;
        public static int mtc_av_4 = 0x7f0d013e;
        public static int mtc_av_5 = 0x7f0d013f;
        public static int mtc_base = 0x7f0d0140;
        public static int mtc_bottom = 0x7f0d0141;
        public static int mtc_forecast_title = 0x7f0d0142;
        public static int mtc_gust_warn = 0x7f0d0143;
        public static int mtc_lift_closed = 0x7f0d0144;
        public static int mtc_lift_open = 0x7f0d0145;
        public static int mtc_lifts_open = 0x7f0d0146;
        public static int mtc_lifts_title = 0x7f0d0147;
        public static int mtc_new = 0x7f0d0148;
        public static int mtc_open_of = 0x7f0d0149;
        public static int mtc_partial = 0x7f0d014a;
        public static int mtc_piste_closed = 0x7f0d014b;
        public static int mtc_piste_open = 0x7f0d014c;
        public static int mtc_pistes_open = 0x7f0d014d;
        public static int mtc_pistes_title = 0x7f0d014e;
        public static int mtc_running_of = 0x7f0d014f;
        public static int mtc_slopes = 0x7f0d0150;
        public static int mtc_snow = 0x7f0d0151;
        public static int mtc_source = 0x7f0d0152;
        public static int mtc_today = 0x7f0d0153;
        public static int mtc_today_title = 0x7f0d0154;
        public static int mtc_top = 0x7f0d0155;
        public static int mtc_top_station = 0x7f0d0156;
        public static int mtc_unknown = 0x7f0d0157;
        public static int mtc_wind_top = 0x7f0d0158;
        public static int no_media = 0x7f0d015a;
        public static int no_playlist = 0x7f0d015b;
        public static int pair_footer = 0x7f0d015d;
        public static int pair_key = 0x7f0d015e;
        public static int pair_qr = 0x7f0d015f;
        public static int pair_step1 = 0x7f0d0160;
        public static int pair_step2 = 0x7f0d0161;
        public static int pair_step3 = 0x7f0d0162;
        public static int pair_title = 0x7f0d0163;
        public static int paired_ok = 0x7f0d0164;
        public static int pairing_hint = 0x7f0d0165;
        public static int pairing_info_hint = 0x7f0d0166;
        public static int phone_notice_body = 0x7f0d0167;
        public static int phone_notice_close = 0x7f0d0168;
        public static int phone_notice_title = 0x7f0d0169;
        public static int pollen_alder = 0x7f0d016a;
        public static int pollen_birch = 0x7f0d016b;
        public static int pollen_grass = 0x7f0d016c;
        public static int pollen_level_1 = 0x7f0d016d;
        public static int pollen_level_2 = 0x7f0d016e;
        public static int pollen_level_3 = 0x7f0d016f;
        public static int pollen_level_4 = 0x7f0d0170;
        public static int pollen_mugwort = 0x7f0d0171;
        public static int pollen_olive = 0x7f0d0172;
        public static int pollen_ragweed = 0x7f0d0173;
        public static int proto_http = 0x7f0d0174;
        public static int proto_http_blocked = 0x7f0d0175;
        public static int proto_https = 0x7f0d0176;
        public static int proto_mqtt = 0x7f0d0177;
        public static int proto_mqtts = 0x7f0d0178;
        public static int sea_flag_green = 0x7f0d017b;
        public static int sea_flag_red = 0x7f0d017c;
        public static int sea_flag_yellow = 0x7f0d017d;
        public static int sea_title = 0x7f0d017e;
        public static int sea_water = 0x7f0d017f;
        public static int sea_waves = 0x7f0d0180;
        public static int seac_day_title = 0x7f0d0181;
        public static int seac_every = 0x7f0d0182;
        public static int seac_falling = 0x7f0d0183;
        public static int seac_gusts = 0x7f0d0184;
        public static int seac_lit = 0x7f0d0185;
        public static int seac_moon = 0x7f0d0186;
        public static int seac_next = 0x7f0d0187;
        public static int seac_now_title = 0x7f0d0188;
        public static int seac_rising = 0x7f0d0189;
        public static int seac_steady = 0x7f0d018a;
        public static int seac_sun = 0x7f0d018b;
        public static int seac_sunrise = 0x7f0d018c;
        public static int seac_sunset = 0x7f0d018d;
        public static int seac_trend = 0x7f0d018e;
        public static int seac_water = 0x7f0d018f;
        public static int seac_waves = 0x7f0d0190;
        public static int showcase_ends_in_h = 0x7f0d0192;
        public static int showcase_ends_in_hm = 0x7f0d0193;
        public static int showcase_ends_in_m = 0x7f0d0194;
        public static int showcase_page = 0x7f0d0195;
        public static int showcase_scan = 0x7f0d0196;
        public static int showcase_until = 0x7f0d0197;
        public static int showcase_until_date = 0x7f0d0198;
        public static int state_fallback = 0x7f0d019a;
        public static int state_no_data = 0x7f0d019b;
        public static int state_outdated = 0x7f0d019e;
        public static int state_override = 0x7f0d019f;
        public static int status_closed = 0x7f0d01a1;
        public static int status_maintenance = 0x7f0d01a2;
        public static int status_open = 0x7f0d01a3;
        public static int status_optimal = 0x7f0d01a4;
        public static int stop_brand_line = 0x7f0d01a5;
        public static int stop_brand_more = 0x7f0d01a6;
        public static int stop_offline_body = 0x7f0d01a7;
        public static int stop_offline_title = 0x7f0d01a8;
        public static int stop_unavailable = 0x7f0d01a9;
        public static int ticker_entry = 0x7f0d01ad;
        public static int ticker_sea = 0x7f0d01ae;
        public static int ticker_sea_only = 0x7f0d01af;
        public static int trial_ended_body = 0x7f0d01b2;
        public static int trial_ended_next = 0x7f0d01b3;
        public static int trial_ended_qr = 0x7f0d01b4;
        public static int trial_ended_title = 0x7f0d01b5;
        public static int unit_cm = 0x7f0d01b6;
        public static int unit_hpa = 0x7f0d01b7;
        public static int unit_m = 0x7f0d01b8;
        public static int unit_mm = 0x7f0d01b9;
        public static int unit_percent = 0x7f0d01ba;
        public static int unit_ugm3 = 0x7f0d01bb;
        public static int weather_cloudy = 0x7f0d01bc;
        public static int weather_partly_cloudy = 0x7f0d01bd;
        public static int weather_rain = 0x7f0d01be;
        public static int weather_snow = 0x7f0d01bf;
        public static int weather_source = 0x7f0d01c0;
        public static int weather_storm = 0x7f0d01c1;
        public static int weather_sunny = 0x7f0d01c2;
        public static int widget_facts = 0x7f0d01c3;
        public static int widget_fx = 0x7f0d01c4;
        public static int widget_fx_base = 0x7f0d01c5;
        public static int widget_fx_source = 0x7f0d01c6;
        public static int widget_holiday = 0x7f0d01c7;
        public static int widget_name_day = 0x7f0d01c8;
        public static int widget_name_day_wish = 0x7f0d01c9;
        public static int widget_news = 0x7f0d01ca;
        public static int widget_news_more = 0x7f0d01cb;
        public static int widget_on_this_day = 0x7f0d01cc;
        public static int widget_quote = 0x7f0d01cd;
        public static int widget_source = 0x7f0d01ce;
        public static int widget_trivia = 0x7f0d01cf;
        public static int widget_year = 0x7f0d01d0;
        public static int wifi_network = 0x7f0d01d1;
        public static int wifi_password = 0x7f0d01d2;
    }

    public static final class drawable {
        private drawable() {
        }

        public static int ic_banner = 0x7f050052;
        public static int ic_launcher_demo_badge = 0x7f050059;
        public static int ic_launcher_foreground = 0x7f05005a;
        public static int ic_launcher_foreground_demo = 0x7f05005b;
        public static int ic_launcher_monochrome = 0x7f05005c;
        public static int ic_venue_logo = 0x7f05005d;
    }

    public static final class color {
        private color() {
        }

        public static int ic_launcher_background = 0x7f03000b;
    }

    public static final class xml {
        private xml() {
        }

        public static int data_extraction_rules = 0x7f100000;
        public static int device_admin = 0x7f100001;
        public static int network_security_config = 0x7f100002;
    }

    public static final class mipmap {
        private mipmap() {
        }

        public static int ic_launcher = 0x7f0a0000;
        public static int ic_launcher_round = 0x7f0a0001;
    }

    public static final class raw {
        private raw() {
        }

        public static int venue_dev_ca = 0x7f0c0000;
    }

    public static final class style {
        private style() {
        }

        public static int Theme_GalbeNex = 0x7f0e002f;
    }
}
