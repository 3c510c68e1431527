/*
 * Screen that lists storage-cleanup actions and one cache-size choice in a RecyclerView, and runs
 * the cleanup the user taps. buildSettingsItems creates the SettingsItem rows: one tied to a
 * preference key with choice options, the rest carrying a Runnable that calls a clear* method.
 * SettingsAdapter binds the rows and SettingsViewHolder routes taps. Each clear* method shows a
 * yes/no alert, then deletes files on a new worker thread; all but clearAppData post a toast with
 * the deleted-file count back to the UI thread. Write-storage permission is requested on create
 * under request code 1246, and a denial ends in finish().
 */
package net.melsafen.jhub.jstore.activity;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import app.calendar.PersianCalendar;
import app.log.LoggerFactory;
import app.util.DeviceUtils;
import net.melsafen.jhub.R;
import net.melsafen.jhub.system.RootUtil;
import net.melsafen.jhub.service.BookContentService;
import net.melsafen.jhub.service.MediaService;
import net.melsafen.jhub.service.PlaybackService;
import net.melsafen.jhub.service.file.FileHelper;
import net.melsafen.jhub.util.DialogPal;
import net.melsafen.jhub.util.PermissionUtil;
import net.melsafen.jhub.util.PrefsHelper;
import net.melsafen.jhub.util.SettingsItem;
import net.melsafen.jhub.views.ChoiceDialog;
import net.melsafen.jhub.views.CustomTimeInput;
import net.melsafen.jhub.views.ToastUtils;

/**
 * Activity whose list content comes from the SettingsItem rows built in buildSettingsItems.
 */
public class ManageSpaceActivity extends BaseActivity {
  /**
   * Holds the list last built by buildSettingsItems; the same list instance is handed to the
   * SettingsAdapter.
   */
  private ArrayList<SettingsItem> settingsItems;
  /**
   * Label/value pairs for the cache-size choice row, with values "0" to "3" in display order; the
   * array is passed to the SettingsItem keyed "PREFS_SETTINGS_CACHE".
   */
  private String[][] options = {
      {"خودکار", "0"}, {"5 مگابایت", "1"}, {"10 مگابایت", "2"}, {"15 مگابایت", "3"}};

  /**
   * Only asks the logger factory for a logger tagged with this class name; the returned logger is
   * not stored.
   */
  public ManageSpaceActivity() {
    LoggerFactory.getInstance().getLogger("ManageSpaceActivity");
  }

  /**
   * Requests WRITE_EXTERNAL_STORAGE only when it is not already held. Code 1246 is the same code
   * checked in onActivityResult and onRequestPermissionsResult, so all three must change together.
   */
  private void requestStoragePermission() {
    if (!PermissionUtil.hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
      PermissionUtil.requestPermissionWithRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE,
          getString(R.string.storage_permission), 1246);
    }
  }

  /**
   * Confirms, then stops playback and clears music on a worker thread, toasting the combined
   * count. The count is getMusicSize() plus the cleanRoot() result.
   */
  private void clearAlbums() {
    DialogPal.showAlert(this, getString(R.string.clear_album), getString(R.string.ask_clear_albums),
        getString(R.string.yes), getString(R.string.no), new DialogInterface.OnDismissListener() {
          @Override
          public void onDismiss(DialogInterface dialogInterface) {
            new Thread(new Runnable() {
              @Override
              public void run() {
                // The service instance may be null when nothing has started it; playback is
                // stopped before the music files are cleared.
                if (PlaybackService.getInstance() != null) {
                  PlaybackService.getInstance().stopPlayback(true);
                }
                // Both calls run on this worker thread because they touch the file system. Their
                // sum is the number shown to the user, e.g. 4 + 1 shows 5.
                final int musicFiles = MediaService.getInstance().getMusicSize() + FileHelper.cleanRoot();
                // The toast is created on the UI thread, since this Runnable runs on the
                // background thread started above.
                ManageSpaceActivity.this.runOnUiThread(new Runnable() {
                  @Override
                  public void run() {
                    ToastUtils.makeText(ManageSpaceActivity.this,
                        DeviceUtils.toPersianDigits(String.valueOf(musicFiles)) + " " +
                            getString(R.string.deleted_files), Toast.LENGTH_SHORT).show();
                  }
                });
              }
            }).start();
          }
        }, null);
  }

  /**
   * Confirms, then deletes orphaned files and runs cleanRoot on a worker thread. The two return
   * values are added, e.g. 3 + 0 gives 3, converted to Persian digits and shown in a toast.
   */
  private void clearApks() {
    DialogPal.showAlert(this, getString(R.string.clear_apk), getString(R.string.ask_delete_all_apks),
        getString(R.string.yes), getString(R.string.no), new DialogInterface.OnDismissListener() {
          @Override
          public void onDismiss(DialogInterface dialog) {
            new Thread(new Runnable() {
              @Override
              public void run() {
                // Each cleanup returns its own count, and the displayed total is their plain sum.
                final int deletedApks = FileHelper.cleanOrphanedFiles() + FileHelper.cleanRoot();
                ManageSpaceActivity.this.runOnUiThread(new Runnable() {
                  @Override
                  public void run() {
                    ToastUtils.makeText(ManageSpaceActivity.this,
                        DeviceUtils.toPersianDigits(String.valueOf(deletedApks)) + " " +
                            getString(R.string.deleted_files), Toast.LENGTH_SHORT).show();
                  }
                });
              }
            }).start();
          }
        }, null
    );
  }

  /**
   * Same confirm, worker thread and toast flow as clearAlbums, but the count comes from
   * BookContentService.getBookSize() plus cleanRoot(). No playback is stopped first.
   */
  private void clearBooks() {
    DialogPal.showAlert(this, getString(R.string.clear_book), getString(R.string.ask_clear_books),
        getString(R.string.yes), getString(R.string.no), new DialogInterface.OnDismissListener() {
          @Override
          public void onDismiss(DialogInterface dialogInterface) {
            new Thread(new Runnable() {
              @Override
              public void run() {
                final int bookCount = BookContentService.getInstance().getBookSize() + FileHelper.cleanRoot();
                ManageSpaceActivity.this.runOnUiThread(new Runnable() {
                  @Override
                  public void run() {
                    ToastUtils.makeText(ManageSpaceActivity.this,
                        DeviceUtils.toPersianDigits(String.valueOf(bookCount)) + " " +
                            getString(R.string.deleted_files), Toast.LENGTH_SHORT).show();
                  }
                });
              }
            }).start();
          }
        }, null
    );
  }

  /**
   * The alert message joins two string resources with CRLF. On confirmation, cached ids, the cache
   * and root leftovers are cleaned, and their counts are summed into one toast.
   */
  private void clearCache() {
    DialogPal.showAlert(this, getString(R.string.clear_cache),
        getString(R.string.ask_clear_parshub_cache_part1) + "\r\n" +
            getString(R.string.ask_clear_parshub_cache_part2),
        getString(R.string.yes), getString(R.string.no), new DialogInterface.OnDismissListener() {
          @Override
          public void onDismiss(DialogInterface dialogInterface) {
            new Thread(new Runnable() {
              @Override
              public void run() {
                // The calls run left to right, so cached ids are cleaned before trimCache(true),
                // and cleanRoot runs last.
                final int cacheFiles = FileHelper.cleanCachedIds() +
                    FileHelper.trimCache(true) + FileHelper.cleanRoot();

                ManageSpaceActivity.this.runOnUiThread(new Runnable() {
                  @Override
                  public void run() {
                    ToastUtils.makeText(ManageSpaceActivity.this,
                        DeviceUtils.toPersianDigits(String.valueOf(cacheFiles)) + " " +
                            getString(R.string.deleted_files), Toast.LENGTH_SHORT).show();
                  }
                });
              }
            }).start();
          }
        }, null
    );
  }

  /**
   * Wipes all app data through ActivityManager.clearApplicationUserData, which needs API 19.
   * buildSettingsItems only adds this row on KitKat or newer. No toast is posted, and none of the
   * cleanup counts are used.
   */
  @TargetApi(Build.VERSION_CODES.KITKAT)
  private void clearAppData() {
    DialogPal.showAlert(this, getString(R.string.clear_data), getString(R.string.ask_clear_data),
        getString(R.string.yes), getString(R.string.no), new DialogInterface.OnDismissListener() {
          @Override
          public void onDismiss(DialogInterface dialogInterface) {
            new Thread(new Runnable() {
              @Override
              public void run() {
                // File cleanup runs before the system data wipe, with the same cleanRoot call the
                // other actions use at the end.
                FileHelper.cleanOrphanedFiles();
                FileHelper.clearRoot();
                FileHelper.cleanRoot();
                ((ActivityManager) getSystemService(ACTIVITY_SERVICE)).clearApplicationUserData();
              }
            }).start();
          }
        }, null
    );
  }

  /**
   * Same flow as clearAlbums without stopping playback. The count is MediaService.getMovieSize()
   * plus cleanRoot().
   */
  private void clearFilms() {
    DialogPal.showAlert(this, getString(R.string.clear_film), getString(R.string.ask_clear_films),
        getString(R.string.yes), getString(R.string.no), new DialogInterface.OnDismissListener() {
          @Override
          public void onDismiss(DialogInterface dialog) {
            new Thread(new Runnable() {
              @Override
              public void run() {
                final int filmsCount = MediaService.getInstance().getMovieSize() +
                    FileHelper.cleanRoot();
                ManageSpaceActivity.this.runOnUiThread(new Runnable() {
                  @Override
                  public void run() {
                    ToastUtils.makeText(ManageSpaceActivity.this,
                        DeviceUtils.toPersianDigits(String.valueOf(filmsCount)) + " " +
                            getString(R.string.deleted_files), Toast.LENGTH_SHORT).show();
                  }
                });
              }
            }).start();
          }
        }, null);
  }

  /**
   * Clears stale downloads and fatal logs, then root leftovers, and toasts the sum of the three
   * counts.
   */
  private void clearTemp() {
    DialogPal.showAlert(this, getString(R.string.clear_temp), getString(R.string.ask_clear_temp),
        getString(R.string.yes), getString(R.string.no), new DialogInterface.OnDismissListener() {
          @Override
          public void onDismiss(DialogInterface dialogInterface) {
            new Thread(new Runnable() {
              @Override
              public void run() {
                // Java evaluates these left to right, so downloads are cleaned before logs, and
                // cleanRoot runs last.
                final int deletedTemp = FileHelper.cleanStaleDownloads() + FileHelper.cleanFatalLogs() +
                    FileHelper.cleanRoot();

                ManageSpaceActivity.this.runOnUiThread(new Runnable() {
                  @Override
                  public void run() {
                    ToastUtils.makeText(ManageSpaceActivity.this,
                        DeviceUtils.toPersianDigits(String.valueOf(deletedTemp)) + " " +
                            getString(R.string.deleted_files), Toast.LENGTH_SHORT).show();
                  }
                });

              }
            }).start();
          }
        }, null);
  }

  /**
   * Rebuilds the field on every call, so calling it again replaces the list reference but not the
   * adapter's copy of it. Row order here is the on-screen order.
   */
  private ArrayList<SettingsItem> buildSettingsItems() {
    settingsItems = new ArrayList<>();
    // A preference row: it has no Runnable, so onBindViewHolder shows its current value label, and
    // a tap opens a ChoiceDialog over the options.
    settingsItems.add(new SettingsItem(getString(R.string.option_cache), getString(R.string.option_cache_summary), "PREFS_SETTINGS_CACHE", options, false));
    // Action rows carry a Runnable, so the view holder runs it on tap instead of treating the row
    // as a preference.
    settingsItems.add(new SettingsItem(getString(R.string.clear_cache), getString(R.string.clear_cache_summary), new Runnable() {
      @Override
      public void run() {
        clearCache();
      }
    }));
    settingsItems.add(new SettingsItem(getString(R.string.clear_apk), getString(R.string.clear_apk_summary), new Runnable() {
      @Override
      public void run() {
        clearApks();
      }
    }));
    settingsItems.add(new SettingsItem(getString(R.string.clear_album), getString(R.string.clear_album_summary), new Runnable() {
      @Override
      public void run() {
        clearAlbums();
      }
    }));
    settingsItems.add(new SettingsItem(getString(R.string.clear_film), getString(R.string.clear_film_summary), new Runnable() {
      @Override
      public void run() {
        clearFilms();
      }
    }));
    settingsItems.add(new SettingsItem(getString(R.string.clear_book), getString(R.string.clear_book_summary), new Runnable() {
      @Override
      public void run() {
        clearBooks();
      }
    }));
    settingsItems.add(new SettingsItem(getString(R.string.clear_temp), getString(R.string.clear_temp_summary), new Runnable() {
      @Override
      public void run() {
        clearTemp();
      }
    }));

    // Adds the clear-data row only on API 19 or newer, matching the @TargetApi on clearAppData.
    if (Build.VERSION_CODES.KITKAT <= Build.VERSION.SDK_INT) {
      settingsItems.add(new SettingsItem(getString(R.string.clear_data), getString(R.string.clear_data_summary), new Runnable() {
        @Override
        public void run() {
          clearAppData();
        }
      }));
    }
    return settingsItems;
  }

  /**
   * The cast holds because onCreate installs a SettingsAdapter on this RecyclerView.
   */
  protected SettingsAdapter getSettingsAdapter() {
    return (SettingsAdapter) getRecyclerView().getAdapter();
  }

  /**
   * Looks the view up on every call instead of caching it, so it only works after setContentView.
   */
  protected RecyclerView getRecyclerView() {
    return (RecyclerView) findViewById(R.id.recycler_view);
  }

  /**
   * Request code 1246 is also the code passed to the permission-settings dialog. Returning from it
   * re-checks the permission and asks again if it is still missing.
   */
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    if (requestCode == 1246) {
      requestStoragePermission();
    }
  }

  /**
   * The theme is set before super.onCreate and setContentView, so it applies to the inflated
   * views.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    setTheme(R.style.global);
    super.onCreate(savedInstanceState);
    ThemedActivityHelper.setTranslucentStatus(this);
    setContentView(R.layout.settings_activity);
    ((TextView)findViewById(R.id.textTitle)).setText(R.string.manageSpace);
    findViewById(R.id.btnBack).setVisibility(View.VISIBLE);
    findViewById(R.id.btnBack).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        finish();
      }
    });

    // Fixed size is declared because the row count comes from one build and is never changed
    // afterwards.
    RecyclerView recyclerView = getRecyclerView();
    recyclerView.setLayoutManager(new LinearLayoutManager(this));
    recyclerView.setHasFixedSize(true);
    recyclerView.setAdapter(new SettingsAdapter(this, buildSettingsItems()));

    // Runs after the list is set up, so the screen is already visible behind the permission
    // request.
    requestStoragePermission();
  }

  /**
   * Handles the 1246 request. If the permission is denied and Android will not show a rationale,
   * it points the user to app settings, and cancelling that dialog finishes the activity. If it is
   * denied and a rationale can still be shown, it finishes at once. A grant, or an empty result
   * array from an interrupted request, changes nothing.
   */
  @TargetApi(Build.VERSION_CODES.M)
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    if (requestCode == 1246) {
      if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_DENIED && !shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        PermissionUtil.showPermissionSettingsDialog(this, getString(R.string.storage_permission), 1246, new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            finish();
          }
        });
      } else if (grantResults.length > 0 &&
          grantResults[0] == PackageManager.PERMISSION_DENIED){
        // App should exit when the storage permission is denied
        finish();
      }
    }
  }

  /**
   * Binds SettingsItem rows to row_market_settings views, with one view type for all rows.
   */
  private class SettingsAdapter extends RecyclerView.Adapter<SettingsViewHolder> {
    /**
     * The empty default is replaced by the constructor's list. The adapter keeps the list it is
     * given and does not copy it.
     */
    private List<SettingsItem> items = new ArrayList<>();
    private Context context;

    public SettingsAdapter(Context context, ArrayList<SettingsItem> settingsItems) {
      this.items = settingsItems;
      this.context = context;
    }

    @Override
    public int getItemCount() {
      return items.size();
    }

    /**
     * Chooses per row which widgets show: the schedule block only for the key
     * "PREFS_SETTINGS_UPDATE_SCHEDULE", then a switch, a value label or neither, then colors by
     * the disabled flag.
     */
    @Override
    public void onBindViewHolder(SettingsViewHolder holder, int position) {
      SettingsItem item = items.get(position);
      // The holder keeps the bound item so that onClick acts on this row after recycling.
      holder.setItem(item);
      holder.titleView.setText(item.title);
      holder.summaryView.setText(item.description);

      // The schedule block is shown while the switch is off and hidden while it is on.
      if (item.prefsKey != null && item.prefsKey.equals("PREFS_SETTINGS_UPDATE_SCHEDULE")) {
        holder.scheduleLayout.setVisibility(item.isChecked() ? View.GONE : View.VISIBLE);

        long from = 0;
        long to = 0;
        Calendar calendar;
        String fromStr = PrefsHelper.getStringPref(context, "PREFS_GLOBAL_SCHEDULE_TIME_START");
        String toStr = PrefsHelper.getStringPref(context, "PREFS_GLOBAL_SCHEDULE_TIME_END");
        // The stored strings are epoch milliseconds written by the time-input listeners. End is
        // only read when start exists, since both are written together.
        if (fromStr != null) {
          from = Long.valueOf(fromStr);
          to = Long.valueOf(toStr);
          // One calendar is reused: after the from time is applied, it is moved to the to time,
          // which is applied after the if/else.
          calendar = new PersianCalendar();
          calendar.setTimeInMillis(from);
          holder.fromTimeInput.setDate(calendar.getTime());
          calendar.setTimeInMillis(to);
        } else {
          // Default schedule: 01:00 to 07:00
          calendar = new PersianCalendar();
          // The default is 01:00 to 07:00 on today's date. Seconds and milliseconds keep the
          // current clock's values because only hour and minute are set.
          calendar.setTimeInMillis(System.currentTimeMillis());
          calendar.set(Calendar.HOUR_OF_DAY, 1);
          calendar.set(Calendar.MINUTE, 0);
          holder.fromTimeInput.setDate(calendar.getTime());
          calendar.set(Calendar.HOUR_OF_DAY, 7);
          calendar.set(Calendar.MINUTE, 0);
        }
        // Shared by both branches: it applies whatever time the calendar holds last, either the
        // stored end or 07:00.
        holder.toTimeInput.setDate(calendar.getTime());
      } else {
        holder.scheduleLayout.setVisibility(View.GONE);
      }

      // Switch rows take priority. Otherwise, a row without a Runnable shows its current value in
      // Persian digits, and an action row shows neither widget.
      if (item.isSwitch()) {
        holder.valueView.setVisibility(View.GONE);
        holder.switchView.setVisibility(View.VISIBLE);
        holder.switchView.setChecked(item.isChecked());
        holder.switchView.setEnabled(!item.disabled);
        holder.itemView.setEnabled(!item.disabled);
      } else if (item.getRunOnClick() == null) {
        holder.switchView.setVisibility(View.GONE);
        holder.valueView.setVisibility(View.VISIBLE);
        holder.valueView.setText(DeviceUtils.toPersianDigits(item.getCurrentValueLabel()));
      } else if (item.getRunOnClick() != null) {
        holder.switchView.setVisibility(View.GONE);
        holder.valueView.setVisibility(View.GONE);
      }

      // Disabled rows use fixed grey literals, while enabled rows take their colors from
      // resources.
      if (item.disabled) {
        holder.titleView.setTextColor(Color.parseColor("#c2c2c2"));
        holder.summaryView.setTextColor(Color.parseColor("#acacac"));
        holder.valueView.setTextColor(Color.parseColor("#acacac"));
      } else {
        holder.titleView.setTextColor(ContextCompat.getColor(context, R.color.title_color));
        holder.summaryView.setTextColor(ContextCompat.getColor(context, R.color.title_color));
        holder.valueView.setTextColor(ContextCompat.getColor(context, R.color.global_more_btn_color));
      }
    }

    /**
     * Inflates with attachToRoot false, because RecyclerView attaches the row itself.
     */
    @Override
    public SettingsViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
      LayoutInflater inflater = LayoutInflater.from(parent.getContext());
      View convertView = inflater.inflate(R.layout.row_market_settings, parent, false);
      SettingsViewHolder vh = new SettingsViewHolder(convertView);

      return vh;
    }

    /**
     * Used by the view holder to find an item's position through indexOf when it refreshes a
     * single row.
     */
    public List<SettingsItem> getItems() {
      return this.items;
    }
  }

  /**
   * Holds a row's widgets, handles taps on the card selector, and saves schedule times when either
   * time input is set.
   */
  public class SettingsViewHolder extends RecyclerView.ViewHolder implements
      View.OnClickListener {
    public TextView titleView;
    public TextView valueView;
    public TextView summaryView;
    public SwitchCompat switchView;
    public LinearLayout scheduleLayout;
    public CustomTimeInput fromTimeInput;
    public CustomTimeInput toTimeInput;
    /**
     * Hides the inherited itemView field but holds the same root view passed to the constructor.
     */
    private View itemView;
    /**
     * Set on every bind. onClick reads it, so a click before binding would find it null.
     */
    private SettingsItem item;

    /**
     * Only the cardSelector view, when present in the layout, receives click events. The
     * time-input listeners are registered once per holder, not per bind.
     */
    public SettingsViewHolder(View v) {
      super(v);
      View selector = v.findViewById(R.id.cardSelector);
      if (selector != null) {
        selector.setOnClickListener(this);
      }
      itemView = v;
      titleView = (TextView) v.findViewById(R.id.textTitle);
      valueView = (TextView) v.findViewById(R.id.textValue);
      summaryView = (TextView) v.findViewById(R.id.textSummary);
      switchView = (SwitchCompat) v.findViewById(R.id.btnSwitch);

      scheduleLayout = (LinearLayout) v.findViewById(R.id.linScheduler);
      fromTimeInput = (CustomTimeInput) v.findViewById(R.id.fromTime);
      // Both time inputs save the pair together, so editing either one rewrites both the start and
      // end preferences.
      fromTimeInput.setDateSetListener(new CustomTimeInput.DateSetListener() {
        @Override
        public void onDateSet() {
          Date fromTime = fromTimeInput.getDate();
          Date toTime = toTimeInput.getDate();
          // The two times are compared at minute precision: 3,600,000 ms and 3,659,999 ms both
          // give 60, so the range is rejected and nothing is saved.
          if (fromTime.getTime() / 60000 == toTime.getTime() / 60000) {
            ToastUtils.makeText(getBaseContext(), R.string.invalid_time_range_for_schedule, Toast.LENGTH_SHORT).show();
          } else {
            PrefsHelper.putStringPref(getBaseContext(), "PREFS_GLOBAL_SCHEDULE_TIME_START", String.valueOf(fromTime.getTime()));
            PrefsHelper.putStringPref(getBaseContext(), "PREFS_GLOBAL_SCHEDULE_TIME_END", String.valueOf(toTime.getTime()));
          }
        }
      });
      toTimeInput = (CustomTimeInput) v.findViewById(R.id.toTime);
      // Identical to the from-time listener, so the same validation applies whichever end the user
      // edits.
      toTimeInput.setDateSetListener(new CustomTimeInput.DateSetListener() {
        @Override
        public void onDateSet() {
          Date fromTime = fromTimeInput.getDate();
          Date toTime = toTimeInput.getDate();
          if (fromTime.getTime() / 60000 == toTime.getTime() / 60000) {
            ToastUtils.makeText(getBaseContext(), R.string.invalid_time_range_for_schedule, Toast.LENGTH_SHORT).show();
          } else {
            PrefsHelper.putStringPref(getBaseContext(), "PREFS_GLOBAL_SCHEDULE_TIME_START", String.valueOf(fromTime.getTime()));
            PrefsHelper.putStringPref(getBaseContext(), "PREFS_GLOBAL_SCHEDULE_TIME_END", String.valueOf(toTime.getTime()));
          }
        }
      });
    }

    /**
     * Called from onBindViewHolder before the row can be clicked.
     */
    public void setItem(SettingsItem item) {
      this.item = item;
    }

    /**
     * For a disabled row, nothing happens. An action row runs its Runnable. Otherwise the row
     * toggles its switch or opens a ChoiceDialog and saves the chosen index.
     */
    @Override
    public void onClick(View v) {
      if (item.disabled)
        return;
      if (item.getRunOnClick() != null) {
        item.getRunOnClick().run();
      } else {
        // This path assumes a non-null prefsKey, since rows without a Runnable are built with a
        // key. A root-install row shows an alert and stops when the device is not rooted.
        if (item.prefsKey.equals("PREFS_ROOT_INSTALL")) {
          if (!RootUtil.isRooted()) {
            DialogPal.showAlert(ManageSpaceActivity.this, getString(R.string.auto_install), getString(R.string.error_device_not_rooted));
            return;
          }
        }
        // toggle() returns the new state, and the switch is set to it. The schedule row is rebound
        // so its time block shows or hides.
        if (item.isSwitch()) {
          SwitchCompat switcher = (SwitchCompat) v.findViewById(R.id.btnSwitch);
          switcher.setChecked(item.toggle());
          if (item.prefsKey != null && item.prefsKey.equals("PREFS_SETTINGS_UPDATE_SCHEDULE")) {
            getSettingsAdapter().notifyItemChanged(getSettingsAdapter().getItems().indexOf(item));
          }
        } else {
          // Single-choice dialog over the item's labels, preselecting its current index. Choosing
          // saves the index to preferences and rebinds only this row so the value label updates.
          new ChoiceDialog(ManageSpaceActivity.this, item.title, Arrays.asList(item.getItems()),
              Arrays.asList(item.getSelectedIndex()), true, new ChoiceDialog.OnItemChosenListener() {
            @Override
            public void onItemChosen(int which, String value) {
              item.saveToPrefs(which);
              getSettingsAdapter().notifyItemChanged(
                  getSettingsAdapter().getItems().indexOf(item)
              );
            }
          }).show();
        }
      }
    }
  }
}
