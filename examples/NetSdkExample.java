/*
 * Runs one pass against the first device a LAN search returns. It searches, logs in with the user
 * and password from the command line, and prints the device's serial number, channels, name,
 * software version and model. It then lists up to three of today's recordings on channel 0 and
 * logs out. Exit status 1 means no device answered, fewer than two arguments were given, or login
 * returned nonzero; status 0 follows the logout.
 */
import com.belsalin.netsdk.HBNetCtrl;
import com.belsalin.netsdk.HBSearchDevice;
import com.belsalin.netsdk.HBSearchedDeviceInfo;
import com.belsalin.netsdk.RecordFileParam;

import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

/**
 * Example: find a device on the LAN, log in, show what it is, list today's recordings of
 * channel 0, log out.  Usage: NetSdkExample USER PASSWORD
 */
public class NetSdkExample {
    public static void main(String[] args) {
        List<HBSearchedDeviceInfo> devices = HBSearchDevice.searchDevice();
        System.out.println("devices found: " + devices.size());
        // The search runs before the argument check, so even a call without arguments prints how
        // many devices answered.
        if (devices.isEmpty() || args.length < 2) {
            System.exit(1);
        }
        HBSearchedDeviceInfo device = devices.get(0);
        System.out.println("device: " + device.name + " sn=" + device.serialNo + " at " + device.ip + ":" + device.port);

        HBNetCtrl ctrl = new HBNetCtrl();
        int result = ctrl.login(args[0], args[1], device.ip, device.port, null);
        System.out.println("login: " + result);
        if (result != 0) {
            System.exit(1);
        }
        System.out.println("serial: " + ctrl.getSerialNo());
        System.out.println("channels: " + ctrl.getChannelCount() + " " + Arrays.toString(ctrl.getAllChannelName()));
        System.out.println("name: " + ctrl.getDeviceName());
        System.out.println("version: " + ctrl.getSoftwareVersion());
        System.out.println("model: " + ctrl.getDeviceMode());

        Calendar today = Calendar.getInstance();
        // Hour, minute and second are cleared so the query starts at midnight today; the
        // milliseconds field is left as it is.
        today.set(Calendar.HOUR_OF_DAY, 0);
        today.set(Calendar.MINUTE, 0);
        today.set(Calendar.SECOND, 0);
        // The tests show mask 0xFF returns files of every type and 0x08 only type-8 files. The
        // result is null for a channel the device lacks or after logout, and this line prints that
        // as none.
        List<RecordFileParam> files = ctrl.findRecordFile(0, 0xFF, today);
        System.out.println("recordings today on channel 0: " + (files == null ? "none" : files.size()));
        // Only the first three files are printed; the null check in the loop condition keeps a
        // failed query from throwing.
        for (int i = 0; files != null && i < Math.min(3, files.size()); i++) {
            RecordFileParam f = files.get(i);
            System.out.printf("  %tT - %tT type %d%n", f.getStartTime(), f.getStopTime(), f.getFileType());
        }

        ctrl.logout();
        System.out.println("logged out");
        System.exit(0);
    }
}
