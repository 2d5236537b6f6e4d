// Part of the plain stand-in of the platform's kd.bos API in stubs/ (not the platform itself); see README.md.
package kd.bos.dataentity.resource;

/**
 * Stand-in of the platform's kd.bos.dataentity.resource.ResManager (not the platform itself): there
 * are no translations, so a text is its own resource.
 */
public final class ResManager {
    private ResManager() {
    }

    public static String loadKDString(String text, String resourceId, String systemType, Object... args) {
        return text;
    }
}
