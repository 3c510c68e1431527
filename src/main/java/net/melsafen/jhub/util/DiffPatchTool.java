/*
 * Native call that applies a patch to an old APK and writes the output.
 */
package net.melsafen.jhub.util;

public class DiffPatchTool {

    public native static int patch(String oldApk, String patch, String outPut);

}
