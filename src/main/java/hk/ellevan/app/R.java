package hk.ellevan.app;

/** Resource identifiers. */
public final class R {
    private R() {}
    public static final class id {
        public static int backButton = 2131230811, routeButton = 2131231131, deleteButton = 2131230868,
                recordButton = 2131231121, liveStats = 2131230983;
        public static int startName = 2131231190, startPlace = 2131231191, endName = 2131230906,
                endPlace = 2131230907, routeVideo = 2131231133, mapStats = 2131230985;
        public static int replayButton = 2131231123, routePreview = 2131231132, videoStatus = 2131231265,
                downloadVideo = 2131230884, shareVideo = 2131231159;
        public static int exportButton = 2131230914, importButton = 2131230959, videoInfo = 2131231264,
                startInput = 2131231189, endInput = 2131230905;
        public static int summaryCard = 2131231200, summaryTrips = 2131231203, summaryDistance = 2131231201,
                summaryTime = 2131231202;
        public static int header = 2131230942, tripName = 2131231256, tripDate = 2131231253,
                tripDistance = 2131231254, tripDuration = 2131231255, tripSpeed = 2131231257;
        public static int activityList = 2131230790, topBar = 2131231242, actionPanel = 2131230770,
                livePanel = 2131230982, googleMap = 2131230936, listTitle = 2131230980;
        public static int editButton = 2131230899;
        private id() {}
    }
    public static final class drawable {
        public static int car_route_sprite = 2131165315, endpoint_end_dot = 2131165341,
                endpoint_start_dot = 2131165342;
        public static int ic_location = 2131165357, ic_car_map = 2131165352;
        public static int car_gps_log_logo = 2131165313;
        public static int car_gps_log_watermark = 2131165314;
        public static int card_bg = 2131165316, ic_launcher = 2131165356;
        private drawable() {}
    }
    public static final class mipmap {
        public static int ic_launcher = 2131558400;
        private mipmap() {}
    }
    public static final class color {
        public static int bg = 2131034145, surface = 2131035250, surface_2 = 2131035251, divider = 2131034213,
                text_primary = 2131035258, text_secondary = 2131035259, orange = 2131034874,
                orange_dark = 2131034875, green = 2131034218;
        private color() {}
    }
    public static final class string {
        public static int your_drives = 2131755264, recent = 2131755230, delete = 2131755077,
                delete_message = 2131755078, trip_activity = 2131755253;
        public static int endpoint_line = 2131755086, start_place = 2131755247, end_place = 2131755085,
                place_pending = 2131755220, place_unavailable = 2131755221, not_enough_points = 2131755209,
                place_help = 2131755219;
        public static int route_map = 2131755234, route_title = 2131755235, distance = 2131755080,
                duration = 2131755082, average_speed = 2131755039, max_speed = 2131755144, speed = 2131755246,
                replay = 2131755233, fast = 2131755094, slow = 2131755245;
        public static int video_ready = 2131755261, video_preparing = 2131755260, video_saved = 2131755262,
                share_video = 2131755242, download_video = 2131755081, app_name = 2131755037;
        public static int gallery_error = 2131755095, create_video_error = 2131755076,
                notification_channel = 2131755211, notification_title = 2131755212,
                notification_body = 2131755210;
        public static int record = 2131755231, stop_save = 2131755249, trip_name = 2131755257,
                trip_distance = 2131755255, trip_duration = 2131755256, trip_speed = 2131755258;
        public static int summary_trips = 2131755252, summary_distance = 2131755250, summary_time = 2131755251,
                export_gpx = 2131755090, import_gpx = 2131755100, gpx_exported = 2131755096;
        public static int imported = 2131755101, import_error = 2131755099, logo_description = 2131755104,
                save_error = 2131755237, open_error = 2131755213, write_error = 2131755263,
                export_error = 2131755089;
        public static int morning_drive = 2131755145, afternoon_drive = 2131755035, night_drive = 2131755208;
        public static int edit_trip = 2131755084, edit = 2131755083, save = 2131755236, cancel = 2131755053,
                delete_trip = 2131755079, trip_deleted = 2131755254, location_required = 2131755103;
        public static int map_stats = 2131755121, recording = 2131755232, video_error = 2131755259;
        private string() {}
    }
    public static final class layout {
        public static int activity_main = 2131427356, item_trip = 2131427378, activity_route_map = 2131427357,
                dialog_route_video = 2131427375, dialog_edit_trip = 2131427374;
        private layout() {}
    }
    public static final class style {
        public static int Theme_ElleVan = 2131821095, TripStat = 2131821290, SummaryStat = 2131820952;
        private style() {}
    }
    public static final class xml {
        public static int file_paths = 2131951616;
        private xml() {}
    }
}
