/*
 * Carries out reboot, shutdown and process-restart actions as root. It tries command variants in
 * order and returns on the first one that reports success. An instance only holds one option for
 * execute(). The static reboot method does the work: it pairs a reboot binary found on the search
 * path with one taken from the app's assets, and uses busybox killall for hot reboot and status
 * bar restart. Special recovery first looks up a device-specific command by Build.DEVICE or
 * Build.MODEL, then falls back to the plain recovery reboot.
 */
package com.valdaza.apps.root;

import android.os.Build;

public class Rebooter {

	public enum RebootOption {
		Reboot, Hot_Reboot, Shutdown, Reboot_Recovery, Special_Reboot_Recovery, Reboot_Bootloader, Restart_Statusbar
	}

	private RebootOption mRebootOption;

	public Rebooter(RebootOption option) {
		mRebootOption = option;
	}

	public boolean execute() {
		return reboot(mRebootOption);
	}

	/**
	 * Reboot with the provided {@link RebootOption}.
	 * @param rebootOption the reboot option to perform
	 * @return true if the command was successful
	 */
	public static boolean reboot(RebootOption rebootOption) {
		// use the reboot binary from the app's assets if available
		String reboot = "reboot";
		// For each option, rebootBin (found on the search path) is tried first. reboot is tried
		// next: it is the asset copy if one exists, otherwise the bare name "reboot" left for the
		// shell to resolve.
		String rebootBin = RootUtils.findUtilityInPath("reboot");
		String assetReboot = RootUtils.getAssetFromPackageWithSuAccess("reboot");
		if (assetReboot != null)
			reboot = assetReboot;

		// Each case returns true on the first successful command. Otherwise it breaks out and the
		// method returns false.
		switch (rebootOption) {
		case Reboot:
			if (Root.executeAsRoot(new String[]{rebootBin}).success())
				return true;
			if (Root.executeAsRoot(new String[]{reboot}).success())
				return true;
			break;
		case Hot_Reboot:
			// A hot reboot kills zygote, then system_server. It uses the busybox found on the
			// search path first, then the busybox copy from the assets if there is one.
			String killallBin = RootUtils.findUtilityInPath("busybox");
			// try installed busybox
			if (Root.executeAsRoot(new String[]{killallBin + " killall zygote"}).success())
				return true;
			if (Root.executeAsRoot(new String[]{killallBin + " killall system_server"}).success())
				return true;
			killallBin = RootUtils.getAssetFromPackageWithSuAccess("busybox");
			if (killallBin != null) {
				if (Root.executeAsRoot(new String[]{killallBin + " killall zygote"}).success()) 
					return true;

				if (Root.executeAsRoot(new String[]{killallBin + " killall system_server"}).success())
					return true;
			}
			break;
		case Shutdown:
			if (Root.executeAsRoot(new String[]{rebootBin + " -p"}).success())
				return true;
			if (Root.executeAsRoot(new String[]{reboot + " -p"}).success())
				return true;
			break;
		case Reboot_Recovery:
			if (Root.executeAsRoot(new String[]{rebootBin + " recovery"}).success())
				return true;
			if (Root.executeAsRoot(new String[]{reboot + " recovery"}).success())
				return true;
			break;
		case Special_Reboot_Recovery:
			// rebootRecovery falls back to Reboot_Recovery, not this option, so the two methods do
			// not call each other in a loop.
			return rebootRecovery();
		case Reboot_Bootloader:
			if (Root.executeAsRoot(new String[]{rebootBin + " bootloader"}).success())
				return true;
			if (Root.executeAsRoot(new String[]{reboot + " bootloader"}).success())
				return true;
			break;
		// If both killall attempts fail, control falls into default and the method returns false.
		case Restart_Statusbar:
			String statusbarBin = RootUtils.findUtilityInPath("busybox");
			if (Root.executeAsRoot(new String[]{statusbarBin + " killall com.android.systemui"})
					.success())
				return true;
			statusbarBin = RootUtils.getAssetFromPackageWithSuAccess("busybox");
			if (statusbarBin != null && Root.executeAsRoot(new String[]{
					statusbarBin + " killall com.android.systemui"}).success())
				return true;
		default:
			break;
		}
		return false;
	}

	/**
	 * Reboot into recovery mode.
	 * 
	 * @return true if the command was successful
	 */
	public static boolean rebootRecovery() {
		// Null when the device is not in the table, which goes straight to the normal recovery
		// reboot.
		String command = getSpecialRebootRecoveryCommand(); 
		boolean result = false;
		if (command != null) {
			result = Root.executeAsRoot(new String[]{command}).success();
		}
		// if special command not found or did not work, then try the normal reboot into recovery method
		if (!result)
			result = reboot(RebootOption.Reboot_Recovery);
		// True if either the device-specific command or the normal recovery reboot reported
		// success.
		return result;
	}
	
	/**
	 * Each entry is checked case-sensitively against both Build.DEVICE and Build.MODEL, and the
	 * first match wins. Null means no match. Each command is one shell line whose steps are joined
	 * with ';', so later steps run even when an earlier one fails, and most end by calling reboot.
	 */
	public static String getSpecialRebootRecoveryCommand() {
		String command = null;
		String device = Build.DEVICE;
		String model = Build.MODEL;
		// This one command string is shared by several of the entries below.
		String cmdDroidx = "rm /cache/recovery/command ; echo 1 > /data/.recovery_mode ; sync ; reboot";
		
		if (device.equals("droidx") || model.equals("droidx")) {
			command = cmdDroidx;
		}
		else if (device.equals("shadow") || model.equals("shadow")) {
			command = cmdDroidx;
		}
		else if (device.equals("droid2") || model.equals("droid2")) {
			command = cmdDroidx;
		}
		else if (device.equals("vega") || model.equals("vega")) {
			command = "echo start > /proc/ota";
		}
		else if (device.equals("encore") || model.equals("encore")) {
			command = "dd if=/dev/zero of=/rom/bcb bs=64 count=1 ; echo 'recovery' >> /rom/bcb ; reboot";
		}
		else if (device.equals("captivatemtd") || model.equals("captivatemtd")) {
			command = "echo 1 > /cache/.startrecovery ; sync ; reboot";
		}
		else if (device.equals("showcasemtd") || model.equals("showcasemtd")) {
			command = "echo 1 > /cache/.startrecovery ; sync ; reboot";
		}
		else if (device.equals("mesmerizemtd") || model.equals("mesmerizemtd")) {
			command = "echo 1 > /cache/.startrecovery ; sync ; reboot";
		}
		else if (device.equals("fascinatemtd") || model.equals("fascinatemtd")) {
			command = "echo 1 > /cache/.startrecovery ; sync ; reboot";
		}
		else if (device.equals("vibrantmtd") || model.equals("vibrantmtd")) {
			command = "echo 1 > /cache/.startrecovery ; sync ; reboot";
		}
		else if (device.equals("galaxysbmtd") || model.equals("galaxysbmtd")) {
			command = "echo 1 > /cache/.startrecovery ; sync ; reboot";
		}
		else if (device.equals("galaxysmtd") || model.equals("galaxysmtd")) {
			command = "echo 1 > /cache/.startrecovery ; sync ; reboot";
		}
		else if (device.equals("p999") || model.equals("p999")) {
			command = "echo 'boot-recovery' | dd of=/dev/block/mmcblk0p3 seek=6144 bs=1 ; reboot";
		}
		else if (device.equals("p990") || model.equals("p990")) {
			command = "echo 'boot-recovery' | dd of=/dev/block/mmcblk0p3 seek=6144 bs=1 ; reboot";
		}
		else if (device.equals("p920") || model.equals("p920")) {
			command = "echo '518 R 1' > /sys/kernel/kobject_lge_nvdata/dynamic_nvdata_raw_write ; reboot";
		}
		else if (device.equals("droid2we") || model.equals("droid2we")) {
			command = "rm /cache/recovery/command ; echo 1 > /data/.recovery_mode ; sync ; reboot";
		}
		else if (device.equals("targa") || model.equals("targa")) {
			command = cmdDroidx;
		}
		else if (device.equals("daytona") || model.equals("daytona")) {
			command = cmdDroidx;
		}
		else if (device.equals("solana") || model.equals("solana")) {
			command = cmdDroidx;
		}
		else if (device.equals("epicmtd") || model.equals("epicmtd")) {
			command = "/system/xbin/busybox devmem 0x57fff800 32 0x5EC0B007; sync ; reboot";
		}
		else if (device.equals("maserati") || model.equals("maserati")) {
			command = cmdDroidx;
		}
		else if (device.equals("spyder") || model.equals("spyder")) {
			command = cmdDroidx;
		}
		else if (device.equals("p1") || model.equals("p1")) {
			command = "echo 1 > /cache/.startrecovery ; sync ; reboot";
		}
		else if (device.equals("p1c") || model.equals("p1c")) {
			command = "echo 1 > /cache/.startrecovery ; sync ; reboot";
		}
		return command;		
	}
}
