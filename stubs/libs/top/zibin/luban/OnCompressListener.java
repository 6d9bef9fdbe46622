/*
 * Stand-in for Luban 1.1's OnCompressListener (top.zibin:Luban), which no registry serves in this form.
 */
package top.zibin.luban;

import java.io.File;

public interface OnCompressListener {
    void onStart();

    void onSuccess(File file);

    void onError(Throwable e);
}
