/*
 * Fixed integer resource ids for layouts. Each value must be a layout id that is valid in this
 * app's build, because BodyBackgroundBand passes background_body_band straight to
 * LayoutInflater.inflate. A value that does not match a layout in the build makes inflation fail
 * at runtime.
 */
package com.obdator.security.browser;

public final class ResourceIds {

	// activity
	public static final int activity_secureweb_about = 2130903044;
	public static final int activity_secureweb_main = 2130903045;
	public static final int activity_secureweb_view_source = 2130903046;
	public static final int activity_lastpass_site_details = 2130903043;
	public static final int activity_sitemanager = 2130903047;
	public static final int activity_toolbar_order = 2130903049;
	public static final int activity_swb_alert = 2130903048;
    public static final int activity_image_manager = 2130903042;
    /**
     * Inflated by BodyBackgroundBand as its child content.
     */
    public static final int background_body_band = 2130903051;
	// dialog
    public static final int dialog_video_loading = 2130903062;
    public static final int dialog_lastpass_login = 2130903060;
    public static final int dialog_text_zoom = 2130903061;
	public static final int dialog_eula = 2130903059;
	public static final int dialog_edit_bookmark = 2130903058;
	public static final int item_secureweb_switcher = 2130903064;
	public static final int item_sitemanager = 2130903065;
	public static final int tab_sitemanager = 2130903115;
}
