/*
 * Starts an installed app's launcher activity by package name and reports whether the start
 * succeeded.
 */
package device.settings;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.Toast;

public class PackageLauncher {
    Context context;
    PackageManager packageManager;

    public PackageLauncher(Context context)
    {
        this.context = context;
        this.packageManager = context.getPackageManager();
    }

    public boolean launchPackage(String packageName)
    {
        boolean success = false;

        // When the package is missing or has no launcher activity, this returns null, and the
        // method returns false with no toast.
        Intent intent = packageManager.getLaunchIntentForPackage(packageName);

        if(intent != null)
        {
            try
            {
                context.startActivity(intent);
                success = true;
            }
            catch (Exception ignored)
            {
                // The toast appears only when startActivity itself throws.
                Toast.makeText(context, "Not found", Toast.LENGTH_SHORT).show();
            }
        }

        return success;
    }
}
