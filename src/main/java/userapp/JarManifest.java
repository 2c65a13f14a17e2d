/*
 * Holds packaging string constants: a base file name, three semicolon-separated lists of MIDlet,
 * manifest and JAD attribute names, and two build tags.
 */
package userapp;

public class JarManifest {
	public static final String JAR_BASE_NAME = "studio_j2me";
	public static final String MIDLET_ATTRS = "MIDlet-1;MicroEdition-Configuration;MicroEdition-Profile;MIDlet-Name;MIDlet-Vendor;MIDlet-Version";
	public static final String MANIFEST_ATTRS = "Manifest-Version;Created-By";
	public static final String JAD_ATTRS = "MIDlet-Icon;MIDlet-Description;MIDlet-Jar-URL;MIDlet-Jar-Size";
	public static final String BUILD_TAG = "avp2_nokia_5200_multi_1_0_0";
	public static final String PROFILE_TAG = "avp2";
}
