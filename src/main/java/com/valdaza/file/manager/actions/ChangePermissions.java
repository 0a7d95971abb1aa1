/*
 * showDialog inflates the view, finds the nine boxes and the octal field, and wires them to update
 * each other. It then seeds both from the file's permissions and opens an OK/Cancel dialog; OK
 * checks the field and passes its digits to chmod. The boxes and the field share mUpdating:
 * whichever side is writing raises it, so the other side's listener stays quiet instead of writing
 * back. chmod can also be called without the dialog, and the listener then gets toSymbolic of the
 * mode it was given. The static toOctal is also used by FileProperties.
 */
package com.valdaza.file.manager.actions;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Toast;

import com.valdaza.apps.root.Permission;
import com.valdaza.apps.root.RootCommands;
import com.valdaza.apps.root.exceptions.InvalidPermissionException;
import com.valdaza.file.manager.filelist.FileInfo;
import com.jrummyapps.rootbrowser.R;

/**
 * A dialog of read, write and execute boxes for the owner, the group and others, kept in step with
 * the octal mode beside them. OK sets the mode with chmod as root and tells the listener the new
 * permissions in the list's form ("rw-r-----").
 */
public class ChangePermissions {

	/**
	 * Called once per chmod, on the thread that called chmod; perms is the requested mode in
	 * symbolic form, given whether or not the command succeeded.
	 */
	public interface OnPermissionChangeListener {
		void OnPermissionChange(FileInfo file, boolean successful, String perms);
	}

	/** The boxes in the order of the symbolic form: owner rwx, group rwx, others rwx. */
	private static final int[] BOX_IDS = {
			R.id.act_perm_ur, R.id.act_perm_uw, R.id.act_perm_ux,
			R.id.act_perm_gr, R.id.act_perm_gw, R.id.act_perm_gx,
			R.id.act_perm_or, R.id.act_perm_ow, R.id.act_perm_ox
	};

	private Context mContext;
	private FileInfo mFile;
	private OnPermissionChangeListener mListener;
	/**
	 * Filled by showDialog in BOX_IDS order, so index i here matches character i of a
	 * nine-character permission string.
	 */
	private CheckBox[] mBoxes = new CheckBox[9];
	private EditText mOctal;
	/** Set while one side is updating the other, so the update does not echo back. */
	private boolean mUpdating;

	public ChangePermissions(Context context, FileInfo file) {
		mContext = context;
		mFile = file;
	}

	public void setOnPermissionChangeListener(OnPermissionChangeListener listener) {
		mListener = listener;
	}

	/**
	 * "rwxr-x--x" gives "751", through the library's {@link Permission#parsePermissionMode}: an
	 * 's' or 't' in an execute place counts as execute, an 'S' or 'T' as none.
	 */
	public static String toOctal(String perms) {
		try {
			// Only the first nine characters are parsed, so anything after them is ignored, and a
			// shorter string throws from substring; substring(1) drops the first character of the
			// library's result.
			return Permission.parsePermissionMode(perms.substring(0, 9)).substring(1);
		} catch (InvalidPermissionException e) {
			// An unparsable string gives an empty field, which isOctal rejects, so OK then refuses
			// it.
			return "";
		}
	}

	/**
	 * "640" gives "rw-r-----".
	 */
	public static String toSymbolic(String octal) {
		StringBuilder perms = new StringBuilder();
		for (int i = 0; i < 3; i++) {
			// Each digit comes from its character code: '6' - '0' is 6, binary 110, which gives
			// 'r', 'w' and '-'. Only the first three characters are read.
			int digit = octal.charAt(i) - '0';
			perms.append((digit & 4) != 0 ? 'r' : '-');
			perms.append((digit & 2) != 0 ? 'w' : '-');
			perms.append((digit & 1) != 0 ? 'x' : '-');
		}
		return perms.toString();
	}

	private static boolean isOctal(String mode) {
		// Exactly three digits from 0 to 7: "0644" or "64" fail, so the field can't set any bits
		// beyond rwx.
		return mode.matches("[0-7]{3}");
	}

	private void setBoxes(String perms) {
		// Raising the flag stops each setChecked from firing onBoxChanged, which would otherwise
		// rewrite the field after every box while the rest are still unset.
		mUpdating = true;
		for (int i = 0; i < 9; i++) {
			// Any character other than '-' checks the box.
			mBoxes[i].setChecked(perms.charAt(i) != '-');
		}
		mUpdating = false;
	}

	private String getBoxes() {
		StringBuilder perms = new StringBuilder();
		for (int i = 0; i < 9; i++) {
			// i % 3 picks the letter by place: box 4 (group write) gives "rwx".charAt(1), which is
			// 'w'.
			perms.append(mBoxes[i].isChecked() ? "rwx".charAt(i % 3) : '-');
		}
		return perms.toString();
	}

	public void showDialog() {
		View view = LayoutInflater.from(mContext).inflate(R.layout.fb_action_permissions, null);
		mOctal = (EditText) view.findViewById(R.id.act_perm_octal);
		CompoundButton.OnCheckedChangeListener onBoxChanged = new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton box, boolean checked) {
				// Skipped while setBoxes runs, so only a change by the user rewrites the field.
				if (!mUpdating) {
					mUpdating = true;
					// The flag stays up while the text is set, so afterTextChanged does not turn
					// the new digits back into box states.
					mOctal.setText(toOctal(getBoxes()));
					mUpdating = false;
				}
			}
		};
		for (int i = 0; i < 9; i++) {
			mBoxes[i] = (CheckBox) view.findViewById(BOX_IDS[i]);
			mBoxes[i].setOnCheckedChangeListener(onBoxChanged);
		}
		mOctal.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Partial input such as "6" or "64" leaves the boxes as they are until three valid
				// digits are typed.
				if (!mUpdating && isOctal(s.toString())) {
					setBoxes(toSymbolic(s.toString()));
				}
			}
		});
		String perms = mFile.getPermissions();
		// Missing or short permissions show as all boxes cleared.
		if (perms == null || perms.length() < 9) {
			perms = "---------";
		}
		setBoxes(perms);
		// mUpdating is down here, so this setText fires afterTextChanged, and the boxes are set
		// once more from these digits; boxes and field then agree.
		mOctal.setText(toOctal(perms));

		new AlertDialog.Builder(mContext)
				.setIcon(mFile.getFileIcon())
				.setTitle(mFile.getFilename())
				.setView(view)
				.setPositiveButton(R.string.db_ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						String mode = mOctal.getText().toString();
						// AlertDialog buttons dismiss the dialog on click, so a bad mode closes it
						// with only the toast and no chmod.
						if (!isOctal(mode)) {
							Toast.makeText(mContext, R.string.act_invalid_mode, Toast.LENGTH_SHORT)
									.show();
							return;
						}
						chmod(mode);
					}
				})
				.setNegativeButton(R.string.db_cancel, null)
				.show();
	}

	/**
	 * Sets the mode on a worker thread and reports on the calling thread.
	 */
	public void chmod(final String mode) {
		new WorkerThread(mContext) {
			@Override
			public void run() {
				// Runs on the worker thread; only the root command's boolean is carried to the
				// report.
				final boolean success = RootCommands.chmod(mFile.getFile(), mode);
				report(success, new Runnable() {
					@Override
					public void run() {
						if (mListener != null) {
							mListener.OnPermissionChange(mFile, success, toSymbolic(mode));
						}
					}
				});
			}
		}.start();
	}
}
