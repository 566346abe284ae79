package za.co.quavalia.plugins.system_integration;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import androidx.core.content.FileProvider;

import java.io.File;

/**
 * Allows installation of new packages to the application
 */
public class PackageInstaller {

    /**
     * Allows a full-screen request to run the package installation intent
     *
     * @param context  The context of the current application
     * @param filePath The path to the file that will be installed
     * @throws Exception Thrown if the file to be installed cannot be pointed to properly
     */
    public static void requestInstallation(Context context, String filePath) throws Exception {
        if (filePath.isEmpty())
            throw new Exception("The provided file path is empty");
        // The check is case-insensitive and requires no dot, so "app.APK" passes and so does any
        // name ending in "apk".
        if (!filePath.toLowerCase().endsWith("apk"))
            throw new Exception("The provided file path does not point to an APK file");
        File originalFile = new File(filePath);
        if (!originalFile.exists())
            throw new Exception("The provided file path does not point to an existing file");

        Intent installer;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // The authority must match a FileProvider declared as "<package>.fileprovider" whose
            // paths include this file. Otherwise getUriForFile throws IllegalArgumentException.
            Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", originalFile);
            installer = new Intent(Intent.ACTION_INSTALL_PACKAGE);

            context.grantUriPermission(context.getPackageName(), uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
            installer.setDataAndType(uri, "application/vnd.android.package-archive");
            installer.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            installer.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        } else {
            // Before API 24 a plain file URI with ACTION_VIEW is accepted by the system installer.
            Uri apkUri = Uri.fromFile(originalFile);
            installer = new Intent(Intent.ACTION_VIEW);
            installer.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            installer.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            installer.setDataAndType(apkUri, "application/vnd.android.package-archive");
        }

        context.startActivity(installer);
    }
}
