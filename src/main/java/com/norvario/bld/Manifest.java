/*
 * Holds a single permission-name string constant, reached as Manifest.permission.bld.
 */
package com.norvario.bld;

public final class Manifest {
    public static final class permission {
        public static final String bld = "getui.permission.GetuiService.com.yqh.bld";
    }
}
