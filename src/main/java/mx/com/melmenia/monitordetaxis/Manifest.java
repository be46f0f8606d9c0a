/*
 * Holds the app-scoped C2D_MESSAGE permission name as a string constant.
 */
package mx.com.melmenia.monitordetaxis;

public final class Manifest
{
    public static final class permission
    {
        public static final String C2D_MESSAGE = "mx.com.melmenia.monitordetaxis.permission.C2D_MESSAGE";
    }
}
