package com.valdaza.file.manager.filelist;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.format.Formatter;
import android.util.Log;

import com.valdaza.apps.root.Root;
import com.valdaza.apps.root.RootUtils;
import com.valdaza.apps.root.shell.OpenShell;
import com.valdaza.apps.root.shell.Shell;
import com.valdaza.apps.root.shell.SimpleCommand;
import com.valdaza.file.manager.Constants;
import com.valdaza.file.manager.util.FileType;
import com.valdaza.file.manager.util.FileUtils;
import com.valdaza.file.manager.util.ThumbnailUtil;
import com.jrummyapps.rootbrowser.R;

import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.text.Format;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeoutException;

/**
 * Lists a tar archive through the busybox tar binary and turns each entry into a FileInfo.
 * Directory views are built in memory from that flat listing.
 */
public class TarLister {

    private static final String TAG = "TarLister";

    Context mContext;
    File mTarFile;
    List<FileInfo> mTarFiles;

    /**
     * Static handler bound to the main looper, whichever thread first initialises this class.
     * onFinished runs on the main thread.
     */
    static final Handler mHandler = new Handler(Looper.getMainLooper());

    public TarLister(Context context, File tar) {
        this.mContext = context;
        this.mTarFile = tar;
    }

    /**
     * Wraps the argument in single quotes so the shell takes it literally. Each embedded quote
     * closes the string, adds an escaped quote and reopens it, so a'b becomes 'a'\''b'.
     */
    private static String shellQuote(String arg) {
        return "'" + arg.replace("'", "'\\''") + "'";
    }

    /**
     * Normalises a tar entry path to an absolute path with no trailing separator. For example,
     * "./a/b/" becomes "/a/b" and "a" becomes "/a". Only one leading character and one trailing
     * separator are removed.
     */
    private static String correctPath(String path) {
        String s = path;
        String dot = ".";
        if (s.startsWith(dot)) {
            s = s.substring(s.indexOf(dot) + 1);
        }
        final String pathSep = File.separator;
        if (s.endsWith(pathSep)) {
            s = s.substring(0, s.length() - pathSep.length());
        }
        if (!s.startsWith(pathSep)) {
            s = pathSep + s;
        }
        return s;
    }

    /**
     * Returns the entries directly below path, plus a synthetic folder entry for each child
     * directory that the archive never lists itself. Null or empty path means the root.
     */
    public static List<FileInfo> getFilesInDirectory(Context context, List<FileInfo> list, String path) {
        List<FileInfo> tarList = new ArrayList<>();
        if (path == null || path.equals("")) {
            path = File.separator;
        }

        final String pathSep = File.separator;
        int depth = FileLister.getFileDepth(path);
        if (!path.endsWith(pathSep)) {
            // get the depth of the directory below this directory
            ++depth;
        }


        // First pass: entries whose parent is exactly path.
        for (FileInfo f : list) {
            // convert to java.io.File
            File file = new File(f.getPath());
            String parent = file.getParent();
            // files at the root have no parent
            if (parent == null || parent.equals("")) {
                parent = File.separator;
            }

            // if directly below this directory, add to the list
            if (parent.equals(path)) {
                tarList.add(f);
            }
        }

        // The prefix test below needs a trailing separator, so that "/a" does not match "/ab/...".
        if (!path.endsWith(pathSep)) {
            path = path + pathSep;
        }

        // Second pass: any deeper entry yields its path component at index depth. Splitting an
        // absolute path gives an empty first element, because of the leading separator.
        for (FileInfo f : list) {
            String filepath = f.getPath();
            boolean inList = false;
            if (filepath.startsWith(path)) {
                // file is in given path so check if directory already exists
                // (if it doesn't, add it)
                String filename = "";
                try {
                    filename = filepath.split(File.separator)[depth];
                } catch (ArrayIndexOutOfBoundsException aiobe) {
                    // root folder path/filename < depth
                    continue;
                }

                // Matches by name only, against both the first-pass entries and folders already
                // added, so each child directory appears once.
                for (FileInfo f2 : tarList) {
                    // if filenames are the same, name already in list
                    if (f2.getFilename().equals(filename)) {
                        inList = true;
                        break;
                    }
                }

                if (!inList) {
                    FileInfo folder = new FileInfo();

                    folder.setPermissions("");
                    folder.setPath(path + filename);
                    folder.setFilename(filename);
                    folder.setFileSize(0L);
                    folder.setGid("---");
                    folder.setSizeStr("");
                    folder.setDirectory(true);
                    folder.setDate("");
                    folder.setFileType(FileType.FileTypes.MISC);
                    folder.fileSource = FileInfo.FileSource.Tar;
                    folder.setFileIcon(context.getResources().getDrawable(R.drawable.fb_folder));

                    tarList.add(folder);
                }
            }
        }

        return tarList;
    }

    public static List<FileInfo> getTarFiles(Context context, String path) {
        return getTarFiles(context, new File(path));
    }

    public static boolean isTarArchive(Context context, File file) {
        boolean isTar = FileUtils.isTar(file);
        if (isTar) {
            return true;
        }
        // Slow path: ask tar itself to list the file, with a 1000 ms limit.
        String tarCommand = RootUtils.getBusyboxUtil(context) + " tar tf " + shellQuote(file.getPath());
        SimpleCommand command = new SimpleCommand(1000, new String[]{tarCommand});
        OpenShell shell;

        try {
            // A root shell is used only when the file is not readable by the app.
            shell = !file.canRead() ? OpenShell.startRootShell() : OpenShell.startShell();
        } catch (IOException ioe) {
            Log.i(TAG, "Error while opening the shell", ioe);
            return false;
        }
        
        try {
            shell.add(command).waitForFinish();
        } catch (TimeoutException toe) {
            // A timeout counts as a tar archive, because tar was still listing entries rather than
            // failing at once.
            isTar = true;
        } catch (Exception e) {
            Log.i(TAG, "Error while running " + tarCommand, e);
            return false;
        }
        
        if (!isTar) {
            Shell.CommandResult cmdResult = new Shell.CommandResult(command);
            if (cmdResult.success()) {
                if (cmdResult.stdout != null) {
                    // Split the output into lines
                    String[] lines = cmdResult.stdout.split("[\r\n]+");
                    // A single output line that starts with tar's own "tar:" prefix is an error
                    // message. With more lines, only a bad-magic message means it is not a tar.
                    if (lines.length == 1)
                        isTar = !cmdResult.stdout.contains("tar:");
                    else
                        isTar = !cmdResult.stdout.contains("invalid tar magic");
                }
            }
        }
        
        return isTar;
    }

    public static boolean isTarArchive(Context context, String path) {
        return isTarArchive(context, new File(path));
    }

    /**
     * Returns null when the command gives no stdout, and an empty list when no line parses. The
     * listing may take up to 240 s, so this should not run on the UI thread.
     */
    public static List<FileInfo> getTarFiles(Context context, File tar) {
        List<FileInfo> tarList = new ArrayList<>();
        // busybox tar reads a gzipped archive only when told so (z).
        String tarCommand = RootUtils.getBusyboxUtil(context) + " tar -tv" + (FileUtils.isGzip(tar) ? "z" : "")
                + "f " + shellQuote(tar.getPath());
        String output;

        if (tar.canRead()) {
            output = Root.execute(240000, new String[]{tarCommand}).stdout;
        } else {
            output = Root.executeAsRoot(240000, new String[]{tarCommand}).stdout;
        }

        // check that output is not null
        if (output == null) {
            return null;
        }
        // split the output into lines
        String[] lines = output.split("[\r\n]+");
        Format sdf = new SimpleDateFormat(Constants.DATE_FORMAT);
        // tar file breakdown
        // f[0] -> permissions
        // f[1] -> owner ex: root/root
        // f[2] -> file size in bytes ONLY if not directory, else 0
        // f[3] -> date of modification
        // f[4] -> time of modification
        // f[5] -> file path + filename
        for (String line : lines) {
            // split columns by whitespace gobbling
            String[] f = line.split("\\s+");
            // Lines with fewer than six columns, such as blank lines or messages, are skipped.
            if (f.length < 6) {
                continue;
            }
            boolean isSymlink = line.charAt(0) == 'l';
            String target = null;
            if (isSymlink) {
                // Symlink lines end in " -> target". That suffix is cut off so the name is the
                // last thing on the line.
                String link = " -> ";
                target = line.substring(line.lastIndexOf(link) + link.length());
                line = line.substring(0, line.length() - target.length() - link.length());
            }
            // f[5] could contain one or more spaces so instead of using it, we
            // know that it now ends with line, so in order to get the filename
            // with any possible spaces, we simply take the line from where the
            // column f[5] starts, the first match after the time column f[4].
            String filename = line.substring(line.indexOf(f[5], line.indexOf(f[4]) + f[4].length()));

            // get only filename; a directory entry's trailing separator is not part of its name
            String name = filename.endsWith(File.separator) ? filename.substring(0, filename.length() - 1) : filename;
            int index = name.lastIndexOf(File.separator);
            String label;
            if (index != -1) {
                label = name.substring(index + 1);
            } else {
                label = name;
            }

            // skip entries with an empty name, and the archive's own folder "./"
            if (label.trim().equals("") || label.equals(".")) {
                continue;
            }

            // A trailing separator marks a directory even when the type character is not 'd'.
            boolean isDirectory = line.charAt(0) == 'd' || filename.endsWith(File.separator);

            // directories have no size
            long fileBytes = 0;
            if (!isDirectory)
                try {
                    // A size that does not parse as a long stays 0.
                    fileBytes = Long.parseLong(f[2]);
                } catch (NumberFormatException e) {
                }

            // properly format time to include seconds
            String dateModified = f[3];
            DateFormat fsdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            try {
                // Reformats the date and time columns into sdf's style. If parsing fails, only the
                // raw date column is kept.
                dateModified = sdf.format(fsdf.parse(f[3] + " " + f[4]).getTime());
            } catch (ParseException pe) {
            }

            String fileSize = Formatter.formatFileSize(context, fileBytes);
            FileType.FileTypes fileType = FileType.getFileType(FileUtils.getExtension(label));
            // Drops the leading type character, so "drwxr-xr-x" becomes "rwxr-xr-x".
            String perms = f[0].substring(1, f[0].length());
            String[] owner = f[1].split("/");
            String uid = null;
            String gid = null;
            // Owner is expected as "user/group". Any other shape leaves both uid and gid null.
            if (owner.length == 2) {
                uid = owner[0];
                gid = owner[1];
            }

            FileInfo fileInfo = new FileInfo();

            // realPath keeps the name exactly as tar printed it, while the path is normalised.
            fileInfo.realPath = filename;
            fileInfo.setPermissions(perms);
            fileInfo.setPath(correctPath(filename));
            fileInfo.setFilename(label);
            fileInfo.setFileSize(fileBytes);
            fileInfo.setSizeStr(fileSize);
            fileInfo.setDirectory(isDirectory);
            fileInfo.setDate(dateModified);
            fileInfo.setSymlink(isSymlink);
            // The second call uses the overload that stores the link target. It is null for
            // non-links.
            fileInfo.setSymlink(target);
            fileInfo.setFileType(fileType);
            fileInfo.setUid(uid);
            fileInfo.setGid(gid);
            fileInfo.fileSource = FileInfo.FileSource.Tar;
            if (isDirectory) {
                fileInfo.setFileIcon(context.getResources().getDrawable(R.drawable.fb_folder));
            } else {
                fileInfo.setFileIcon(ThumbnailUtil.getThumbnail(context, fileInfo));
            }
            tarList.add(fileInfo);
        }
        return tarList;
    }

    public File getTarFile() {
        return mTarFile;
    }

    public List<FileInfo> getTarFiles() {
        return mTarFiles;
    }

    public List<FileInfo> listFrom(File directory) {
        return listFrom(directory.getPath());
    }

    public List<FileInfo> listFrom(FileInfo directory) {
        return listFrom(directory.getPath());
    }

    public List<FileInfo> listFrom(String path) {
        // Only valid after load() has finished on its worker thread.
        if (mTarFiles == null) {
            throw new RuntimeException("You need to load the files first.");
        }
        return getFilesInDirectory(mContext, mTarFiles, path);
    }

    public void load() {
        load(null);
    }

    public void load(final OnProgressListener listener) {
        if (listener != null) {
            // onStart runs synchronously on the calling thread, before the listing begins.
            listener.onStart();
        }

        new Thread() {
            public void run() {

                Looper.prepare();
                // The listing runs off the calling thread. mTarFiles stays null until it returns.
                mTarFiles = getTarFiles(mContext, mTarFile);

                mHandler.post(new Runnable() {
                    public void run() {
                        if (listener != null) {
                            listener.onFinished(mTarFiles);
                        }
                    }
                });
            }
        }.start();

    }

    public interface OnProgressListener {
        void onStart();

        void onFinished(List<FileInfo> list);
    }

}
