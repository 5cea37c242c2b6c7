/*
 * Downloads and shows four leaderboards (indexes 0 to 3: daily, weekly, monthly, all-time) of up
 * to 50 entries each, plus the player's own rank in each. onCreate reads the player's data, builds
 * 50 empty rows, shows a spinner and starts a background thread that runs run(). run tries
 * requestRankHttps and falls back to requestRankPost. Both split the comma-separated reply and
 * fill the shared arrays through parseResponse. The result reaches the UI thread as message 0 or
 * -1, which draws period 0 or shows an error dialog. A null loadThread makes any later message do
 * nothing.
 */
package com.velnovik.pokertpv;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HttpsURLConnection;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class RankView extends AppCompatActivity implements Runnable
{
	/**
	 * Values posted to the server. credit and combo are also shown in the player's own row when
	 * the server returns a positive rank for that period.
	 */
	private String	userName;
	private int		credit, combo, osId, cheat, entry;
	private String	checkToken;
	private int		userId;
	/**
	 * Index 0 to 3 into the per-period arrays and into periodNames and periodTitles. Only
	 * showPeriod changes it.
	 */
	private int		selectedPeriod;

	/**
	 * Taken from the last two fields of the reply. In showPeriod they decide whether, and from
	 * which bits, platform icons are drawn.
	 */
	private int		osFlag;
	private int		cheatFlag;

	private AdRotator bannerAds;

	/**
	 * Parsed results. The first index is the period 0 to 3 and the second the row 0 to 49. Rows
	 * past the server's count are zeroed, and a score of 0 or less is drawn as an empty row.
	 */
	private String[]	periodTotals = new String[4];
	private int[][]		scores = new int[4][50];
	private int[][]		combos = new int[4][50];
	private String[][]	names = new String[4][50];
	private int[][]		flags = new int[4][50];
	private String[]	playerRanks = new String[4];

	/**
	 * Non-null while a reply is still wanted. onPause and closeActivity clear it so that a late
	 * reply is ignored.
	 */
	private Thread			loadThread;
	private ProgressDialog	progressDialog;
	private ScrollView		rankScroll;

	/**
	 * Created while the activity is built, so it runs on the UI thread and can touch views. It
	 * always dismisses the spinner, even when loadThread has been cleared.
	 */
	private Handler handler = new Handler()
	{
		public void handleMessage(Message msg)
		{
			dismissProgress();
			if(loadThread==null) return;
			switch(msg.what)
			{
				case 0:
					// A successful request that carried a score entry clears the saved ranking
					// preferences before drawing.
					if(entry != 0)
					{
						clearSavedRanking();
					}
					showPeriod(0);
					break;
				case -1:
					showConnectError();
					break;
			}
		}
	};

	/**
	 * One set of views per row, created by initViews and restyled by showPeriod.
	 */
	private TextView[]		rankTexts = new TextView[50];
	private TextView[]		scoreViews = new TextView[50];
	private TextView[]		comboViews = new TextView[50];
	private TextView[]		nameViews = new TextView[50];
	private ImageView[]		osIcons = new ImageView[50];
	private ImageView[]		bottomBars = new ImageView[50];
	private LinearLayout[]	rowLayouts = new LinearLayout[50];
	private TextView		classLabel, playerRankText, playerScoreText, playerComboText, playerUnameText;
	private Button			prevButton, nextButton;

	/**
	 * Indexed by an entry's flag value. Its 16 slots make every value from 0 to 15 a valid index,
	 * and zero slots leave the icon empty.
	 */
	private final int[] osIconRes =
	{
		R.drawable.icon_android,
		R.drawable.icon_ios, 0, 0, 0, 0, 0, 0,
		R.drawable.icon_chicken,
		R.drawable.icon_chicken, 0, 0, 0, 0, 0, 0
	};

	private String[] responseParts;

	/**
	 * Expects, for each of the four periods, a total string and a count n followed by n groups of
	 * score, combo, name and flag. After those come four player ranks, then osFlag and cheatFlag.
	 * For example "120,1,500,3,abc,0,..." gives period 0 total "120" and one entry (500, 3, abc,
	 * flag 0), and period 1 starts at index 6. On false the arrays may already be partly
	 * overwritten.
	 */
	private boolean parseResponse(String[] parts)
	{
		int idx = 0;
		for(int pt=0; pt<4; ++pt)
		{
			if(parts.length < (idx+2)) return false;
			periodTotals[pt] = parts[idx];
			int count;
			try { count = Integer.parseInt(parts[idx+1]); }
			catch(NumberFormatException e) { return false; }
			catch(ArrayIndexOutOfBoundsException e) { return false; }
			int base = idx + 2;
			// The count may not exceed the number of full four-field groups left. A count larger
			// than the data therefore fails instead of reading past the end.
			if(count < 0 || count > (parts.length - base) / 4) return false;
			idx = base + count*4;
			if(parts.length < idx) return false;
			for(int i=0; i<50; ++i)
			{
				if(count > i)
				{
					// A bad number becomes 0 rather than failing the whole reply. A 0 score makes
					// showPeriod draw the row as empty.
					try { scores[pt][i] = Integer.parseInt(parts[base + i*4]); } catch(NumberFormatException e) { scores[pt][i] = 0; }
					try { combos[pt][i] = Integer.parseInt(parts[base + i*4 + 1]); } catch(NumberFormatException e) { combos[pt][i] = 0; }
					names[pt][i] = parts[base + i*4 + 2];
					try { flags[pt][i] = Integer.parseInt(parts[base + i*4 + 3]); } catch(NumberFormatException e) { flags[pt][i] = 0; }
				}
				else
				{
					scores[pt][i] = 0;
					combos[pt][i] = 0;
					names[pt][i] = "";
					flags[pt][i] = 0;
				}
			}
		}
		if(parts.length < (idx+4)) return false;
		for(int pt=0; pt<4; ++pt)
		{
			// A non-numeric rank is stored as "0", so the parseInt in showPeriod succeeds and
			// treats the player as unranked.
			try { playerRanks[pt] = parts[idx++]; Integer.parseInt(playerRanks[pt]); }
			catch(NumberFormatException e) { playerRanks[pt] = "0"; }
		}
		if(parts.length < (idx+2)) return false;
		// A field that does not parse keeps the previous value, which starts at 0.
		try { osFlag = Integer.parseInt(parts[idx++]); } catch(NumberFormatException ignored) {}
		try { cheatFlag = Integer.parseInt(parts[idx++]); } catch(NumberFormatException ignored) {}
		return true;
	}

	/**
	 * Redraws all 50 rows and the player's row for one period. It needs a successful parse first,
	 * because playerRanks entries are null until then and Integer.parseInt below would throw. It
	 * also needs initViews to have created the views.
	 */
	private void showPeriod(int period)
	{
		selectedPeriod = period;
		classLabel.setText(periodTitles[period]);

		Drawable cell1 = getResources().getDrawable(R.drawable.rank_cell_1);
		Drawable cell2 = getResources().getDrawable(R.drawable.rank_cell_2);
		Drawable cell3 = getResources().getDrawable(R.drawable.rank_cell_3);
		Drawable cell10 = getResources().getDrawable(R.drawable.rank_cell_10);
		Drawable cell0 = getResources().getDrawable(R.drawable.rank_cell_0);
		Drawable cellLow = getResources().getDrawable(R.drawable.rank_cell_0);
		Drawable cellBg;
		Drawable bar1 = getResources().getDrawable(R.drawable.rank_bar_1);
		Drawable bar2 = getResources().getDrawable(R.drawable.rank_bar_2);
		Drawable bar3 = getResources().getDrawable(R.drawable.rank_bar_3);
		Drawable barDrawable;

		int tColor = getResources().getColor(R.color.text_white);
		int sColor = getResources().getColor(R.color.text_rank_mid);
		int fColor = getResources().getColor(R.color.text_rank_low);
		int scColor = getResources().getColor(R.color.text_yellow);
		int tc = tColor, sc = sColor, fc = fColor, scc = scColor, bvis = View.GONE;

		int rankNum = 0;
		int lastScore = -1;
		for(int i=0; i<50; ++i)
		{
			// equal positive scores share the same rank
			if(scores[selectedPeriod][i] != lastScore || scores[selectedPeriod][i] <= 0)
			{
				// The rank is the 1-based position of the first row in a run of equal positive
				// scores. Scores 900, 800, 800, 700 give ranks 1, 2, 2, 4. Rows with a score of 0
				// or less each take their own position.
				rankNum = i + 1;
				lastScore = scores[selectedPeriod][i];
			}
			rankTexts[i].setText(String.valueOf(rankNum));

			cellBg = cellLow;
			barDrawable = null;
			// Rank tiers work as follows. Above 20, rows use the low colour on cellLow, which is
			// the same drawable as cell0. Ranks 11 to 20 use the mid colour on cell0. Ranks 4 to
			// 10 use rank_cell_10 with a yellow score. Ranks 1 to 3 get their own cell and a
			// visible bar.
			if(rankNum > 20)
			{
				tc = sc = scc = fc;
				bvis = View.GONE;
			}
			else if(rankNum > 10)
			{
				cellBg = cell0;
				tc = sColor;
				sc = scc = sColor;
				bvis = View.GONE;
			}
			else if(rankNum > 3)
			{
				cellBg = cell10;
				tc = sc = tColor;
				scc = scColor;
				bvis = View.GONE;
			}
			else
			{
				if(rankNum > 2)
				{
					cellBg = cell3;
					barDrawable = bar3;
				}
				else if(rankNum > 1)
				{
					cellBg = cell2;
					barDrawable = bar2;
				}
				else
				{
					cellBg = cell1;
					barDrawable = bar1;
				}
				bvis = View.VISIBLE;
				tc = sc = tColor;
				scc = scColor;
			}

			rowLayouts[i].setBackgroundDrawable(cellBg);
			bottomBars[i].setBackgroundDrawable(barDrawable);
			bottomBars[i].setVisibility(bvis);
			rankTexts[i].setTextColor(tc);
			scoreViews[i].setTextColor(scc);
			comboViews[i].setTextColor(tc);
			nameViews[i].setTextColor(tc);

			if(scores[selectedPeriod][i] > 0)
			{
				scoreViews[i].setText(String.valueOf(scores[selectedPeriod][i]));
				comboViews[i].setText(String.valueOf(combos[selectedPeriod][i]));
				nameViews[i].setText(names[selectedPeriod][i]);
				int flag = flags[selectedPeriod][i];
				// decide which platform icon (if any) to show for this entry
				if(osFlag == 0)
				{
					// With osFlag 0, an icon appears only when cheatFlag is nonzero, using the low
					// three bits (flag 9 becomes 1). With osFlag nonzero, the full flag is used
					// when cheatFlag is nonzero or bit 8 is set. For example, osFlag 1, cheatFlag
					// 0 and flag 8 shows osIconRes[8], but flag 1 shows nothing.
					if(cheatFlag != 0)
					{
						flag &= 7;
					}
					else
					{
						flag = -1;
					}
				}
				else if(cheatFlag == 0 && (flag & 8) == 0)
				{
					flag = -1;
				}
				// The -1 marker and any value outside 0 to 15 clear the icon instead of indexing
				// past the table.
				if(flag < 0 || flag >= osIconRes.length)
				{
					osIcons[i].setBackgroundResource(0);
				}
				else
				{
					osIcons[i].setBackgroundResource(osIconRes[flag]);
				}
			}
			else
			{
				scoreViews[i].setText("---");
				comboViews[i].setText("-");
				nameViews[i].setText("");
				osIcons[i].setBackgroundResource(0);
			}
		}

		String totalStr = " / " + periodTotals[selectedPeriod];
		// Shows "rank / total", for example "12 / 340". A rank of 0 or less shows dashes instead
		// of the player's score.
		if(Integer.parseInt(playerRanks[selectedPeriod]) > 0)
		{
			playerRankText.setText(playerRanks[selectedPeriod] + totalStr);
			playerScoreText.setText(String.valueOf(credit));
			playerComboText.setText(String.valueOf(combo));
		}
		else
		{
			playerRankText.setText("-" + totalStr);
			playerScoreText.setText("---");
			playerComboText.setText("-");
		}
		playerUnameText.setText(userName);

		updateNavButtons();
		// Each period switch starts back at the top of the list.
		rankScroll.scrollTo(0, 0);
	}

	/**
	 * Fallback transport through Apache HttpClient, posting the same eight form fields as
	 * requestRankHttps. A non-200 status, an I/O error, a non-numeric first field or a failed
	 * parse all return false.
	 */
	private boolean requestRankPost()
	{
		HttpClient client = new DefaultHttpClient();
		// The random number from 0 to 9999 makes the URL differ between calls.
		HttpPost post = new HttpPost("https://www.rank-server.example/game/casino/db_view2.php?" + ((int)(Math.random()*10000)));

		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
		nameValuePairs.add(new BasicNameValuePair("uname", userName));
		nameValuePairs.add(new BasicNameValuePair("cred", String.valueOf(credit)));
		nameValuePairs.add(new BasicNameValuePair("combo", String.valueOf(combo)));
		nameValuePairs.add(new BasicNameValuePair("os_id", String.valueOf(osId)));
		nameValuePairs.add(new BasicNameValuePair("cheat", String.valueOf(cheat)));
		nameValuePairs.add(new BasicNameValuePair("chck", checkToken));
		nameValuePairs.add(new BasicNameValuePair("u_id", String.valueOf(userId)));
		nameValuePairs.add(new BasicNameValuePair("entry", String.valueOf(entry)));

		try
		{
			post.setEntity(new UrlEncodedFormEntity(nameValuePairs));
			HttpResponse response = client.execute(post);
			ByteArrayOutputStream os = new ByteArrayOutputStream();
			// The whole body is buffered before the status is checked. A body too large to hold
			// ends in the OutOfMemoryError catch and returns false.
			response.getEntity().writeTo(os);

			int statusCode = response.getStatusLine().getStatusCode();
			if (statusCode == HttpStatus.SC_OK) // HTTP/1.1 200 OK
			{
				responseParts = os.toString().split(",");
				// the first field must be numeric, otherwise the response is rejected
				Integer.parseInt(responseParts[0]);
				if(parseResponse(responseParts) == true) return true;
			}
		}
		catch (NumberFormatException e) {}
		catch (IOException e) {}
		catch (OutOfMemoryError e) {}

		return false;
	}

	/**
	 * Primary transport. It sends the form-encoded fields as a POST body with 3-second connect and
	 * read timeouts. Redirects are not followed, so a redirect status is not 200 and the method
	 * returns false. Any exception, including a non-numeric first field, also leaves the result
	 * false.
	 */
	private boolean requestRankHttps()
	{
		boolean result = false;

		Uri.Builder builder = new Uri.Builder()
				.appendQueryParameter("uname", userName)
				.appendQueryParameter("cred", String.valueOf(credit))
				.appendQueryParameter("combo", String.valueOf(combo))
				.appendQueryParameter("os_id", String.valueOf(osId))
				.appendQueryParameter("cheat", String.valueOf(cheat))
				.appendQueryParameter("chck", checkToken)
				.appendQueryParameter("u_id", String.valueOf(userId))
				.appendQueryParameter("entry", String.valueOf(entry));
		String query = builder.build().getEncodedQuery();

		HttpsURLConnection conn = null;
		BufferedReader reader = null;

		try
		{
			URL url = new URL("https://www.rank-server.example/game/casino/db_view2.php?" + ((int)(Math.random()*10000)));
			conn = (HttpsURLConnection)url.openConnection();
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");

			conn.setInstanceFollowRedirects(false);

			conn.setRequestProperty("Host", "rank-server.example");
			conn.setRequestProperty("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,image/webp,*/*;q=0.8");
			conn.setRequestProperty("Accept-Encoding", "gzip, deflate");
			conn.setRequestProperty("Accept-Language", "ja,en-US;q=0.7,en;q=0.3");
			conn.setRequestProperty("Cache-Control", "max-age=0");
			conn.setRequestProperty("Connection", "keep-alive");
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			// Uri.Builder percent-encodes the query into ASCII, so its character count equals its
			// byte count.
			conn.setRequestProperty("Content-Length", String.valueOf(query.length()));

			conn.setConnectTimeout(3000);
			conn.setReadTimeout(3000);

			OutputStreamWriter out = new OutputStreamWriter(conn.getOutputStream());
			out.write(query);
			out.close();

			if (conn.getResponseCode() == HttpURLConnection.HTTP_OK)
			{
				// The body is decompressed only when the server reports gzip encoding, which the
				// Accept-Encoding header allows.
				if("gzip".equals(conn.getContentEncoding()))
				{
					GZIPInputStream gis = new GZIPInputStream(conn.getInputStream());
					reader = new BufferedReader(new InputStreamReader(gis, "UTF-8"));
				}
				else
				{
					reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
				}

				StringBuilder sb = new StringBuilder();
				String line;
				// Lines are joined with no separator, so any newlines in the body vanish before
				// the split on commas.
				while ((line = reader.readLine()) != null)
				{
					// Append server response in string
					sb.append(line);
				}

				responseParts = sb.toString().split(",");
				// the first field must be numeric, otherwise the response is rejected
				Integer.parseInt(responseParts[0]);
				if(parseResponse(responseParts) == true) result = true;
			}

		}
		catch(Exception e)
		{
		}
		finally
		{
			// Errors while closing are ignored and do not change an already-set result.
			try
			{
				if (reader != null) reader.close();
				if (conn != null) conn.disconnect();
			}
			catch (Exception e)
			{
			}
		}
		return result;
	}

	private void clearSavedRanking()
	{
		Poker.clearRankingPrefs(RankView.this);
	}

	private void dismissProgress()
	{
		if (progressDialog != null && progressDialog.isShowing())
		{
			try
			{
				// An IllegalArgumentException is swallowed, so a dismiss after the dialog's window
				// is gone does not crash.
				progressDialog.dismiss();
			}
			catch (IllegalArgumentException ignored) { }
		}
	}

	/**
	 * Plays sound 18 and shows a non-cancelable alert. Its OK button is the only way out, and it
	 * closes the activity.
	 */
	private void showConnectError()
	{
		SoundManager.playSound(RankView.this, 18);
		AlertDialog dialog = new AlertDialog.Builder(this)
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setTitle(R.string.label_connect_error)
				.setPositiveButton(R.string.alert_ok_text, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id)
					{
						closeActivity();
					}
				})
				.setCancelable(false)
				.show();
	}

	private void closeActivity()
	{
		// Clearing loadThread first makes the handler ignore any message that is still pending.
		loadThread = null;
		finish();
	}

	private void updateNavButtons()
	{
		// Adding 4 keeps the modulo non-negative. Period 0 gives prev 3 (" All-Time ") and next 1
		// (" Weekly ").
		int np = (selectedPeriod + 4 - 1) % 4;
		prevButton.setText(periodNames[np]);
		np = (selectedPeriod + 1) % 4;
		nextButton.setText(periodNames[np]);
	}

	/**
	 * Inflates the 50 rows into the scroll layout before any data arrives. Rows start numbered i+1
	 * with placeholder text, and these view arrays must exist before showPeriod runs.
	 */
	private void initViews()
	{
		classLabel = findViewById(R.id.txt_class);
		classLabel.setText(periodTitles[selectedPeriod]);

		rankScroll = findViewById(R.id.rank_scroll);
		LinearLayout scrlLayout = findViewById(R.id.scrl_layout);
		LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);

		for(int i=0; i<50; ++i)
		{
			LinearLayout row = (LinearLayout) inflater.inflate(R.layout.rank_list_layout, null);
			rowLayouts[i] = row.findViewById(R.id.rank_1_layout);
			rowLayouts[i].setBackgroundDrawable(getResources().getDrawable(R.drawable.rank_cell_0));
			bottomBars[i] = row.findViewById(R.id.bottom_bar_1);
			bottomBars[i].setVisibility(android.view.View.GONE);

			rankTexts[i] = row.findViewById(R.id.txt_rank_1);
			scoreViews[i] = row.findViewById(R.id.txt_score_1);
			comboViews[i] = row.findViewById(R.id.txt_combo_1);
			nameViews[i] = row.findViewById(R.id.txt_uname_1);
			osIcons[i] = row.findViewById(R.id.os_icon);
			osIcons[i].setBackgroundResource(0);
			rankTexts[i].setText(String.valueOf(i+1));
			scoreViews[i].setText("---");
			comboViews[i].setText("-");
			nameViews[i].setText("");
			scrlLayout.addView(row);
		}

		playerRankText = findViewById(R.id.txt_player_rank);
		playerScoreText = findViewById(R.id.txt_player_score);
		playerComboText = findViewById(R.id.txt_player_combo);
		playerUnameText = findViewById(R.id.txt_player_uname);
		playerRankText.setText("---");
		playerScoreText.setText("---");
		playerComboText.setText("-");

		prevButton = findViewById(R.id.btn_prev);
		nextButton = findViewById(R.id.btn_next);
		updateNavButtons();
		prevButton.setOnClickListener(prevListener);
		nextButton.setOnClickListener(nextListener);
	}

	/**
	 * The spinner is set non-cancelable, so this runs only if the dialog is cancelled in code. It
	 * waits on the UI thread for the request thread, which can take as long as the network
	 * timeouts, and then closes.
	 */
	private ProgressDialog.OnCancelListener progressCancelListener = new ProgressDialog.OnCancelListener()
	{
		public void onCancel(DialogInterface dialog)
		{
			dialog.dismiss();
			if(loadThread != null)
			{
				try { loadThread.join(); } catch (InterruptedException e) { }
				loadThread = null;
			}
			closeActivity();
		}
	};

	View.OnClickListener prevListener = new View.OnClickListener()
	{
		public void onClick(View v)
		{
			if(SoundManager.isLoaded()) SoundManager.playSound(RankView.this, 1);
			// Periods wrap around, so stepping back from 0 goes to 3 and stepping forward from 3
			// goes to 0. The click sound plays only once the sounds are loaded.
			int np = selectedPeriod > 0 ? selectedPeriod - 1 : 3;
			showPeriod(np);
		}
	};

	View.OnClickListener nextListener = new View.OnClickListener()
	{
		public void onClick(View v)
		{
			if(SoundManager.isLoaded()) SoundManager.playSound(RankView.this, 1);
			int np = selectedPeriod < 3 ? selectedPeriod + 1 : 0;
			showPeriod(np);
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.rank);

		Toolbar toolbar = findViewById(R.id.tool_bar);
		setSupportActionBar(toolbar);
		if (getSupportActionBar() != null)
		{
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			getSupportActionBar().setTitle("");
		}

		// With entry 0 the request only fetches rankings, sending cheat 0 and an empty check
		// token. With a nonzero entry it sends the cheat extra and the stored ttrial_rnd
		// preference.
		userName = AppSettings.getUsername(this);
		credit = getIntent().getIntExtra("extra_credit", 0);
		combo = getIntent().getIntExtra("extra_combo", 0);
		osId = 0;
		cheat = 0;
		checkToken = "";
		userId = AppSettings.getLocalId(this);
		entry = getIntent().getIntExtra("extra_entry", 0);
		if(entry != 0)
		{
			cheat = getIntent().getIntExtra("extra_cheat", 0);
			checkToken = AppSettings.getStringPref(this, "ttrial_rnd", "0235");
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		initViews();

		bannerAds = new AdRotator(this);

		progressDialog = new ProgressDialog(this);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setMessage("Connecting...");
		progressDialog.setCancelable(false);
		// The cancel listener is attached after show(), so it only affects later cancels.
		progressDialog.show();
		progressDialog.setOnCancelListener(progressCancelListener);
		// The thread starts last, so the views and the handler exist before any result can arrive.
		loadThread = new Thread(this);
		loadThread.start();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
			case R.id.menu_exit:
				finish();
				return true;
		}
		return false;
	}

	protected void onDestroy()
	{
		super.onDestroy();
		bannerAds.stopAds();
	}

	public void onPause()
	{
		super.onPause();
		// A reply arriving after a pause is not drawn, but the spinner is still dismissed by the
		// handler.
		loadThread = null;
		bannerAds.pauseAds();
	}

	public void onResume()
	{
		super.onResume();
		bannerAds.resumeAds();
	}

	@Override
	protected void onStop()
	{
		bannerAds.onDestroy();
		super.onStop();
	}

	/**
	 * Runs on loadThread. The HttpClient request runs only if the HTTPS one failed. Both fill the
	 * shared arrays on this thread, and the UI reads them only after the message arrives.
	 */
	public void run()
	{
		boolean result = requestRankHttps();
		if(result == false) result = requestRankPost();
		if(result == true)
		{
			handler.sendEmptyMessage(0);
		}
		else
		{
			handler.sendEmptyMessage(-1);
		}
	}

	/**
	 * Button labels indexed like selectedPeriod. updateNavButtons uses them to name the
	 * neighbouring periods.
	 */
	private String[] periodNames = new String[]
	{
		" Daily ",
		" Weekly ",
		" Monthly ",
		" All-Time "
	};

	/**
	 * Header text shown above the list for each period index.
	 */
	private String[] periodTitles = new String[]
	{
		"[ Daily(24h) ]",
		"[ Weekly ]",
		"[ Monthly ]",
		"[ All-Time ]"
	};
}
