/*
 * Shows desktop notifications by starting one external process per OS: a PowerShell NotifyIcon
 * balloon on Windows, notify-send on Linux and osascript on macOS. Each method launches the
 * process and returns without waiting; a launch failure is printed and not rethrown.
 */
package bj.asin.bjeTokenDriver.utils;

public class NotificationSystem {

    private static String appName = "BJ eToken Driver";

    public static void showWindowsNotification(String message) {
        try {
            // Le message est inséré dans une chaîne PowerShell entre apostrophes
            String safeMessage = String.valueOf(message).replace("'", "''").replace("\"", "");
            // L'icône est celle de l'exécutable du programme en cours, présent sur toute machine
            String iconPath = ProcessHandle.current().info().command().orElse("").replace("'", "''");
            // Doubling single quotes keeps the message inside its PowerShell literal, and dropping
            // double quotes keeps it from ending the outer -command string; a null message
            // displays as "null". The balloon is shown for 5000 ms, and the script sleeps 5
            // seconds before disposing of the icon.
            String powershell = "powershell -command " +
                    "\"[System.Reflection.Assembly]::LoadWithPartialName('System.Windows.Forms'); " +
                    "$notify = New-Object System.Windows.Forms.NotifyIcon; " +
                    "$notify.Icon = [System.Drawing.Icon]::ExtractAssociatedIcon('" + iconPath + "'); " +
                    "$notify.BalloonTipTitle = '" + appName + "'; " +
                    "$notify.BalloonTipText = '" + safeMessage + "'; " +
                    "$notify.Visible = $true; " +
                    "$notify.ShowBalloonTip(5000); " +
                    "Start-Sleep -Seconds 5; " +
                    "$notify.Dispose()\"";

            // exec(String) splits this command on whitespace, and the process output is neither
            // read nor awaited.
            Runtime.getRuntime().exec(powershell);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void showLinuxNotification() {
        try {
            Runtime.getRuntime().exec(new String[]{"notify-send", "-i", "/chemin/vers/logo.png", appName, "Message de la notification"});
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void showMacNotification() {
        try {
            String macNotification = "display notification \"" + "Message de la notification" + "\" with title \"" + appName + "\"";
            Runtime.getRuntime().exec(new String[]{"osascript", "-e", macNotification});
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
