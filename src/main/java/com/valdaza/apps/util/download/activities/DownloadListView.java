/*
 * Displays one list of active downloads followed by finished ones, each group under a text header,
 * and lets the user act on any row through dialogs. load() reads finished records from the
 * download database on a background thread, then posts to the handler to snapshot the live
 * downloaders and call reloadList(). reloadList() rebuilds the static LIST_ITEMS, which the
 * adapter reads for counts, items and views. A broadcast receiver only redraws on progress updates
 * and reloads on start, cancel, error or finish. onResume registers that receiver and loads,
 * onPause unregisters it, and onDestroy empties the shared list.
 */
package com.valdaza.apps.util.download.activities;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Looper;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.valdaza.apps.dialogs.EasyDialog;
import com.valdaza.apps.util.download.DownloadDatabase;
import com.valdaza.apps.util.download.DownloadDatabase.DownloadDatabaseInfo;
import com.valdaza.apps.util.download.DownloadInfo;
import com.valdaza.apps.util.download.Downloader;
import com.valdaza.apps.util.file.FileIcon;
import com.valdaza.apps.util.file.FileType;
import com.valdaza.apps.util.file.FileUtil;
import com.valdaza.apps.util.ui.Font;
import com.valdaza.apps.views.AndroidView;
import com.valdaza.file.manager.util.FileUtils;
import com.jrummyapps.ui.R;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class DownloadListView extends AndroidView {

	/**
	 * Header strings; getView treats any item that is neither kind of download info as a header,
	 * so these rows render as section titles.
	 */
	private static final String CURRENT_DOWNLOADS = "DOWNLOADING";

	private static final String FINISHED_DOWNLOADS = "COMPLETED";

	/**
	 * Static, so every instance in the process shares it; it holds the header strings and both
	 * kinds of download info in display order.
	 */
	private static final List<Object> LIST_ITEMS = new ArrayList<Object>();

	/**
	 * Finished records from the database; it is refilled in place and never reassigned, so it can
	 * double as its own lock.
	 */
	private List<DownloadDatabaseInfo> mFinishedDownloads = new ArrayList<DownloadDatabaseInfo>();

	/**
	 * Snapshot of each live downloader's current info, rebuilt inside the runnable that load()
	 * posts.
	 */
	private List<DownloadInfo> mCurrentDownloads = new ArrayList<DownloadInfo>();

	private BroadcastReceiver mReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Progress ticks only change fields of items already in the list, so redrawing is
			// enough; the other actions change which downloads exist and need a full reload.
			if (intent.getAction().equals(Downloader.Actions.DOWNLOAD_UPDATED)) {
				mAdapter.notifyDataSetChanged();
			} else {
				load();
			}
		}

	};

	private ListView mListView;

	private DownloadDatabase mDatabase;

	private ListAdapter mAdapter;

	@SuppressWarnings("deprecation")
	private void registerReceiver() {
		IntentFilter filter = new IntentFilter();
		filter.addAction(Downloader.Actions.DOWNLOAD_STARTED);
		filter.addAction(Downloader.Actions.DOWNLOAD_CANCELLED);
		filter.addAction(Downloader.Actions.DOWNLOAD_ERROR);
		filter.addAction(Downloader.Actions.DOWNLOAD_FINISHED);
		filter.addAction(Downloader.Actions.DOWNLOAD_UPDATED);
		// Android 13 added the exported flag for runtime receivers; not exported limits delivery
		// to broadcasts from this app.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			context.registerReceiver(mReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			context.registerReceiver(mReceiver, filter);
		}
	}

	public DownloadListView(Context context, ViewGroup container) {
		super(context, container);

		mListView = new ListView(context);
		mDatabase = new DownloadDatabase(context);
		mAdapter = new ListAdapter();

		getRootView().addView(mListView);

		registerReceiver();

		mListView.setAdapter(mAdapter);

		mListView.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				// Header rows are strings and match neither branch below, so clicking them does
				// nothing.
				final Object item = mAdapter.getItem(position);
				if (item instanceof DownloadDatabaseInfo) {
					final DownloadDatabaseInfo dbInfo = (DownloadDatabaseInfo) item;
					final File file = new File(dbInfo.dlPath);
					// An existing file offers open, remove or delete; a missing one offers remove
					// or download again, since there is nothing to open.
					if (file.exists()) {
						String[] items = { "Open", "Remove", "Delete" };
						new EasyDialog.Builder(DownloadListView.this.context).setTitle(dbInfo.name).setItems(items, new OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								switch (which) {
								case 0:
									String extension = FileUtil.getExtension(dbInfo.dlPath);
									String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
									if (TextUtils.isEmpty(mime)) {
										mime = "*/*";
									}
									Intent intent = new Intent(Intent.ACTION_VIEW);
									intent.setDataAndType(FileUtils.getContentUriForFile(DownloadListView.this.context, file), mime);
									intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
									try {
										startActivity(intent);
									} catch (ActivityNotFoundException e) {
										Toast.makeText(DownloadListView.this.context, R.string.tst_activity_not_found, Toast.LENGTH_LONG).show();
									}
									break;
								case 1:
									// Removing drops the row from the shared list and its database
									// entry but leaves the file on disk.
									LIST_ITEMS.remove(dbInfo);
									mAdapter.notifyDataSetChanged();
									mDatabase.open(false);
									mDatabase.delete(dbInfo.rowId);
									mDatabase.close();
									break;
								case 2:
									// Deletes only the file; the record and list row stay, and the
									// next click on that row shows the missing-file menu.
									file.delete();
									break;
								default:
									break;
								}
							}
						}).show();
					} else {
						String[] items = { "Remove",  "Re-Download" };
						new EasyDialog.Builder(DownloadListView.this.context).setTitle(dbInfo.name).setItems(items, new OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								switch (which) {
								case 0:
									LIST_ITEMS.remove(dbInfo);
									mAdapter.notifyDataSetChanged();
									mDatabase.open(false);
									mDatabase.delete(dbInfo.rowId);
									mDatabase.close();
									break;
								case 1:
									// Starts a new download of the stored URL to the same path.
									new Downloader(dbInfo.url, dbInfo.dlPath).sendToService(DownloadListView.this.context).download();
									break;
								default:
									break;
								}
							}
						}).show();
					}
				} else if (item instanceof DownloadInfo) {
					final DownloadInfo downloadInfo = (DownloadInfo) item;
					new EasyDialog.Builder(DownloadListView.this.context)
							.setTitle(downloadInfo.getName())
							.setMessage(getString(R.string.ask_cancel_download, downloadInfo.getName()))
							.setNegativeButton(R.string.db_no, new OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
								}
							})
							.setPositiveButton(R.string.db_yes, new OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
									// Every live downloader whose current URL equals the clicked
									// item's URL is stopped, so duplicate downloads of one URL all
									// stop.
									for (Downloader downloader : Downloader.getDownloaders()) {
										if (downloader.getCurrentDownloadInfo().url.equals(downloadInfo.url)) {
											downloader.stopDownload();
										}
									}
								}
							})
							.show();
				}
			}
		});

	}

	private void reloadList() {
		// The list is rebuilt in place rather than replaced because the adapter reads LIST_ITEMS
		// directly. A section header is added only when its group has entries, e.g. two active and
		// no finished downloads give DOWNLOADING plus two rows.
		final List<Object> items = LIST_ITEMS;
		items.clear();
		if (!mCurrentDownloads.isEmpty()) {
			items.add(CURRENT_DOWNLOADS);
			items.addAll(mCurrentDownloads);
		}
		synchronized (mFinishedDownloads) {
			if (!mFinishedDownloads.isEmpty()) {
				items.add(FINISHED_DOWNLOADS);
				items.addAll(mFinishedDownloads);
			}
		}
		// With nothing to show, a dialog says so, and its close button finishes the hosting
		// activity if the context is one.
		if (items.isEmpty()) {
			new EasyDialog.Builder(getContext())
					.setTitle("Download List")
					.setIcon(R.drawable.ic_action_download)
					.setMessage("There are no current or saved downloads.")
					.setPositiveButton(R.string.db_close, new OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							if (context instanceof Activity) {
								((Activity) context).finish();
							}
						}
					})
					.show();
		}
		mAdapter.notifyDataSetChanged();
	}

	public void load() {
		new Thread() {
			@Override
			public void run() {
				Looper.prepare();
				try {
					// If the database read throws, the error is ignored and the previous finished
					// list is kept.
					List<DownloadDatabaseInfo> databaseInfos = DownloadDatabase.getDownloads(mDatabase, "FINISHED");
					// Locked, as loads overlap and reloadList reads the list on the main thread.
					synchronized (mFinishedDownloads) {
						mFinishedDownloads.clear();
						mFinishedDownloads.addAll(databaseInfos);
						Collections.sort(mFinishedDownloads, new DownloadDatabase.DateComparator(false));
					}
				} catch (Exception e) {
					
				}
				// Live downloaders are read and the list is rebuilt inside the posted runnable,
				// after the finished list has been refreshed.
				handler.post(new Runnable() {

					@Override
					public void run() {
						List<Downloader> downloaders = Downloader.getDownloaders();
						mCurrentDownloads.clear();
						for (Downloader downloader: downloaders) {
							mCurrentDownloads.add(downloader.getCurrentDownloadInfo());
						}
						reloadList();
					}

				});
			}
		}.start();
	}

	public void onDestroy() {
		// The list is static, so it is cleared here or it would outlive this view.
		LIST_ITEMS.clear();
	}

	public void onPause() {
		context.unregisterReceiver(mReceiver);
	}

	public void onResume() {
		registerReceiver();
		load();
	}

	private class ListAdapter extends BaseAdapter {

		/**
		 * These numbers double as view ids in getView to mark which layout a recycled view holds.
		 */
		private static final int HEADER_VIEW = 1;
		private static final int ITEM_VIEW = 2;

		protected LayoutInflater inflater;
		protected Typeface robotoRegular, robotoLight;

		class ViewHolder {

			ImageView icon;
			ImageView websiteIcon;
			TextView filename;
			TextView site;
			TextView date;
			TextView info;

			public ViewHolder() {
			}

		}

		class SectionHolder {
			TextView headerText;
		}

		public ListAdapter() {
			this.inflater = LayoutInflater.from(context);

			AssetManager am = context.getAssets();
			robotoRegular = Font.getRobotoRegular(am);
			robotoLight = Font.getRobotoLight(am);

		}

		@Override
		public int getCount() {
			return LIST_ITEMS.size();
		}

		@Override
		public Object getItem(int position) {
			return LIST_ITEMS.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Ids come from each item's hashCode, so they are only as distinct as those hash
			// codes.
			return getItem(position).hashCode();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			final Object item = getItem(position);
			// Both download info kinds use the item layout; anything else, in practice the header
			// strings, uses the header layout.
			final int type = (item instanceof DownloadDatabaseInfo) || (item instanceof DownloadInfo) ? ITEM_VIEW : HEADER_VIEW;

			View view = convertView;
			Object tag;
			// the view's id holds its view type so recycled views are only reused for the same type
			if (view == null || view.getId() != type) {
				switch (type) {
				case ITEM_VIEW:
					view = inflater.inflate(R.layout.rummy__list_item_download, null);
					tag = new ViewHolder();
					((ViewHolder) tag).icon = (ImageView) view.findViewById(R.id.icon);
					((ViewHolder) tag).websiteIcon = (ImageView) view.findViewById(R.id.website_icon);
					((ViewHolder) tag).filename = (TextView) view.findViewById(R.id.filename);
					((ViewHolder) tag).date = (TextView) view.findViewById(R.id.date);
					((ViewHolder) tag).site = (TextView) view.findViewById(R.id.site);
					((ViewHolder) tag).info = (TextView) view.findViewById(R.id.info);
					break;
				case HEADER_VIEW:
					view = inflater.inflate(R.layout.rummy__pinned_section_header_holo, null);
					tag = new SectionHolder();
					((SectionHolder) tag).headerText = (TextView) view.findViewById(R.id.section_header_text);
					break;
				default:
					return null;
				}
				view.setId(type);
				view.setTag(tag);
			} else {
				tag = view.getTag();
			}

			switch (type) {
			case ITEM_VIEW:
				ViewHolder holder = (ViewHolder) tag;

				if (item instanceof DownloadDatabaseInfo) {

					DownloadDatabaseInfo dbInfo = (DownloadDatabaseInfo) item;
	
					// The row icon defaults to a URL chosen from the file; images load the file
					// itself, and APKs try the package's own icon first.
					String url = FileIcon.RemoteIcon.getUrl(new File(dbInfo.dlPath));
					FileType fileType = FileType.getType(dbInfo.dlPath);
					if (fileType == FileType.Image) {
						url = "file://" + dbInfo.dlPath;
					}
					if (fileType == FileType.AndroidApp) {
						// Setting sourceDir and publicSourceDir to the archive path lets loadIcon
						// read resources from the APK file; any failure, such as a null package
						// info from an unreadable archive, falls back to the Picasso path.
						try {
							PackageManager pm = context.getPackageManager();
							PackageInfo packageInfo = pm.getPackageArchiveInfo(dbInfo.dlPath, 0);
							ApplicationInfo info = packageInfo.applicationInfo;
							info.publicSourceDir = info.sourceDir = dbInfo.dlPath;
							holder.icon.setImageDrawable(info.loadIcon(pm));
						} catch (Exception e) {
							Picasso.with(context).load(url).resizeDimen(R.dimen.rummy__download_image, R.dimen.rummy__download_image).centerCrop().into(holder.icon);
						}
					} else {
						Picasso.with(context).load(url).resizeDimen(R.dimen.rummy__download_image, R.dimen.rummy__download_image).centerCrop().into(holder.icon);
					}

					String website = DownloadInfo.getWebsite(dbInfo.url);
					// The site's favicon is fetched from the host's root over plain HTTP; the
					// transparent placeholder keeps the slot empty until it loads, and a thrown
					// exception hides the icon.
					String icon = "http://" + website + "/favicon.ico";
					try {
						Picasso.with(context).load(icon).placeholder(R.drawable.trans).into(holder.websiteIcon);
						holder.websiteIcon.setVisibility(View.VISIBLE);
					} catch (Exception e) {
						holder.websiteIcon.setVisibility(View.GONE);
					}

					// Removes the www prefix and caps the text at 25 characters: a 30-character
					// host becomes its first 22 characters plus three dots.
					String site = website.replaceFirst("www.", "");
					if (site != null && site.length() > 25) {
						site = site.substring(0, 22) + "...";
					}
	
					holder.filename.setText(dbInfo.name);
					// Finished rows show the end time, and the size in bold beside the path.
					holder.date.setText(new SimpleDateFormat(FileUtil.DATE_FORMATS[6]).format(new Date(dbInfo.endTime)));
					holder.site.setText(site);
					holder.info.setText(Html.fromHtml("<strong>" + FileUtil.formatFileSize(dbInfo.fileLength) + "</strong>  <small>" + dbInfo.dlPath + "</small>"));
	
				} else if (item instanceof DownloadInfo) {

					DownloadInfo info = (DownloadInfo) item;

					String url = FileIcon.RemoteIcon.getUrl(new File(info.downloadPath));
					// For images, the thumbnail is loaded from the remote URL rather than the
					// local path.
					if (FileType.getType(info.getUrlFilename()) == FileType.Image) {
						url = info.url;
					}
					Picasso.with(context).load(url).resizeDimen(R.dimen.rummy__download_image, R.dimen.rummy__download_image).centerCrop().into(holder.icon);

					String website = info.getWebsite();
					String icon = "http://" + website + "/favicon.ico";
					try {
						Picasso.with(context).load(icon).placeholder(R.drawable.trans).into(holder.websiteIcon);
						holder.websiteIcon.setVisibility(View.VISIBLE);
					} catch (Exception e) {
						holder.websiteIcon.setVisibility(View.GONE);
					}

					String site = website.replaceFirst("www.", "");
					if (site != null && site.length() > 25) {
						site = site.substring(0, 22) + "...";
					}

					holder.filename.setText(info.getName());
					// Active rows show progress text and remaining time instead of a date; the
					// list redraws on each update broadcast.
					holder.date.setText(Html.fromHtml("<small><em>" + info.printDownloadAmount()
							+ "</em></small>, <strong>" + info.printRemainingTime() + "</strong>"));
					holder.site.setText(site);
					holder.info.setText(info.downloadPath);

				}

				holder.site.setTypeface(robotoRegular);
				holder.date.setTypeface(robotoLight);
				break;
			case HEADER_VIEW:
				SectionHolder sectionHolder = (SectionHolder) tag;
				if (item instanceof String) {
					sectionHolder.headerText.setText((String) item);
					sectionHolder.headerText.setTypeface(robotoRegular);
					// Headers are disabled and not clickable so they look and act as section
					// titles.
					view.setEnabled(false);
					view.setClickable(false);
				}
				break;
			}

			return view;
		}

	}

}
