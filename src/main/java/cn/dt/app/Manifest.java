/*
 * Holds the custom JPUSH_MESSAGE permission name as a string constant.
 */
package cn.dt.app;

public final class Manifest {

    public static final class permission {
        public static final String JPUSH_MESSAGE = "cn.dt.app.permission.JPUSH_MESSAGE";
    }
}
