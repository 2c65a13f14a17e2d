/*
 * Holds one public array of thirty absolute resource paths to PNG images, whose order fixes each
 * path's index.
 */
package userapp;

public class ImagePaths {
	/**
	 * A leading slash is the form Java resource lookup resolves from the classpath root.
	 */
	public static final String[] IMAGE_PATHS = {
	"/floors.png",
	"/door1.png",
	"/door2.png",
	"/marine_45.png",
	"/grenadier.png",
	"/predator.png",
	"/blade.png",
	"/predator_cloaking.png",
	"/alien_optimized.png",
	"/kokon.png",
	"/scientist.png",
	"/plazma.png",
	"/spit.png",
	"/pickupsyawa.png",
	"/scientistdead.png",
	"/doodad_beacon_01.png",
	"/hud_elements.png",
	"/enemy_arrows_medium.png",
	"/popup_border.png",
	"/grenade.png",
	"/forse_field.png",
	"/control_center.png",
	"/boom.png",
	"/font_outline.png",
	"/logo.png",
	"/splash_superscape.png",
	"/splash_fox.png",
	"/font-g.png",
	"/font.png",
	"/font_small_java.png"
	};
}
