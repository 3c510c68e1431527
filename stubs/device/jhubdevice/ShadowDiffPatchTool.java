package jhubdevice;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import net.melsafen.jhub.util.DiffPatchTool;

/**
 * Stand-in for the device's native library jhub, part 3: no binary patcher here, so patch
 * writes nothing and answers -1; the caller then treats the patch as failed.
 */
@Implements(DiffPatchTool.class)
public class ShadowDiffPatchTool {

	@Implementation
	protected static int patch(String oldApk, String patch, String outPut) {
		return -1;
	}
}
