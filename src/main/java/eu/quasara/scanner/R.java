package eu.quasara.scanner;

public final class R {
	public static final class attr {
		public static final int camera_id=0x7f010001;
		public static final int show_fps=0x7f010007;
	}
	public static final class drawable {
		public static final int button_bg=0x7f040000;
		public static final int ic_action_back=0x7f04002b;
		public static final int ic_launcher=0x7f04002f;
		public static final int ic_logo_caution=0x7f040030;
		public static final int ic_photo_icn=0x7f040031;
		public static final int ic_snap=0x7f040032;
	}
	public static final class dimen {
		public static final int activity_horizontal_margin=0x7f030000;
		public static final int activity_vertical_margin=0x7f030001;
	}
	public static final class id {
		public static final int action_settings=0x7f050000;
		public static final int any=0x7f050003;
		public static final int back=0x7f050005;
		public static final int front=0x7f050007;
		public static final int hideLayout=0x7f050008;
		public static final int mainCamera=0x7f05000b;
		public static final int nav_action_back=0x7f05000c;
		public static final int nav_title=0x7f05000d;
		public static final int navbar=0x7f05000e;
		public static final int opencv_part_java_surface_view=0x7f050010;
		public static final int opencv_part_warning=0x7f050011;
		public static final int scanner_camera_rellayout=0x7f050012;
		public static final int snap=0x7f050013;
		public static final int warning_text=0x7f050015;
		public static final int warning_title=0x7f050016;
	}
	public static final class layout {
		public static final int activity_opencvpart=0x7f070000;
	}
	public static final class menu {
		public static final int opencvpart=0x7f080000;
	}
	public static final class string {
		public static final int action_settings=0x7f0a0000;
		public static final int app_name=0x7f0a0002;
		public static final int hello_world=0x7f0a0023;
	}
	public static final class style {

		public static final int AppBaseTheme=0x7f0b0000;

		public static final int AppTheme=0x7f0b0001;

	}
	public static final class styleable {
		public static final int[] CameraBridgeViewBase = {
			0x7f010001, 0x7f010007
		};
		public static final int CameraBridgeViewBase_camera_id = 0;
		public static final int CameraBridgeViewBase_show_fps = 1;
	};
}
