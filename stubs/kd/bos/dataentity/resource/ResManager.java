/*
 * Stand-in for the host platform's ResManager: every text is given in its source language.
 */
package kd.bos.dataentity.resource;

public class ResManager {
    public static String loadKDString(String text, String resourceId, String project, Object... args) {
        return text;
    }
}
