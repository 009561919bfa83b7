import java.io.InputStream;
import java.util.Vector;

import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

/**
 * Searches lyrics for a track first in local folders, then online, and lets the user pick when
 * several results come back.
 */
public final class LyricSearchThread extends Thread implements CommandListener {
	// 0 idle or interrupted, 1 local search, 2 online search, 3 found, -1 not found
	public int status = 0;
	private Vector results = null;
	public Lyric lyricWriter = new Lyric();
	private boolean localSearched = false;
	private boolean titleSearched = false;
	private boolean fileNameSearched = false;
	private boolean interrupted = false;
	public boolean busy = false;
	public RecordItem track = null;
	private boolean networkEnabled = true;
	private boolean delayStart = false;

	// fields used for interrupting

	private HttpConnection connection = null;
	private InputStream inputStream = null;

	// whether lyrics found in local files are saved to the lyric folder
	private boolean saveEmbedded = false;

	// track parameter is source to search lyrics
	// delayStart makes the online search wait half a second first
	public LyricSearchThread(RecordItem track, boolean delayStart, boolean save) {
		this.track = track;
		this.status = 0;
		this.delayStart = delayStart;
		saveEmbedded = save;
	}

	public final void run() {
		// visual indicator flag
		boolean searched = false;
		// init status var
		status = 0;
		// search in local filesystem
		if (!interrupted && !localSearched) {
			// The searched flags let a second run skip steps already done.
			status = 1;
			if (track != null) {
				// making array of paths
				String[] paths = { AppState.LYRIC_DIR,
						AppState.DATA_DIR + "lyric/",
						track.columns[0].substring(0,
						track.columns[0].lastIndexOf('/') + 1) };
				// Search order: lyric folder, data lyric folder, then the track's own folder;
				// stops once lyrics are complete.
				for (int i = 0; i < paths.length && !lyricWriter.isComplete(); i++)
					openLyricFile(paths[i], track, lyricWriter); // search
				if (saveEmbedded && lyricWriter.isComplete())
					saveLyric(lyricWriter, track.columns[1]); // saving
			}
			localSearched = true;
		}
		// search in Net
		if (!lyricWriter.isComplete()
				&& (AppState.AUTO_SEARCH || busy)) 
		{
			// The optional half-second delay runs before the status text is shown.
			if (delayStart) {
				try {
					Thread.sleep(500);
				} catch (Exception e) {
				}
			}
			AppController.getInstance().showHint("\u041f\u043e\u0438\u0441\u043a \u0442\u0435\u043a\u0441\u0442\u043e\u0432");
			AppController.getInstance().setNetAnimation(true, true);
			searched = true;
			// ///////////////////////////////////////////////
			// try to search by TITLE and ARTIST tags values
			// ///////////////////////////////////////////////
			status = 2;
			// try network connection and
			// check interruption flag
			if (networkEnabled && !interrupted && !titleSearched) {
				searchByTags(track, lyricWriter);
				titleSearched = true;
			}
			// //////////////////////////////
			// try to search by filename
			// /////////////////////////////
			if (networkEnabled && !interrupted && results == null
					&& !lyricWriter.isComplete() && !fileNameSearched) {
				searchByFileName(track, lyricWriter);
				fileNameSearched = true;
			}
			// runs once, after the first online search
			if (titleSearched || fileNameSearched) {
				// The one-time extra fetch is started once per application run, guarded by the
				// global flag.
				if (networkEnabled && !interrupted && AppState.FIRST_SEARCH) {
					AppState.FIRST_SEARCH = false;
					StatsRequest srch = new StatsRequest();
					srch.start();
				}
			}

			// if network enabled and no interrupt occured
			if (networkEnabled && !interrupted) {
				// if all searches are finished and no lyrics found
				if (!lyricWriter.isComplete() && results == null)
					AppController.getInstance().showHint("\u0422\u0435\u043a\u0441\u0442 \u043d\u0435 \u043d\u0430\u0439\u0434\u0435\u043d");
				else if (titleSearched || fileNameSearched)
					AppController.getInstance().showHint("\u0417\u0430\u0433\u0440\u0443\u0437\u043a\u0430 \u0442\u0435\u043a\u0441\u0442\u0430");
			} else if (!interrupted) {// if error in network occured
				AppController.getInstance().showHint("\u041e\u0448\u0438\u0431\u043a\u0430 \u0441\u0435\u0442\u0438");
			}
		}
		// either in auto-search or in forced search
		// when loading to any end state
		// lyrics thread should clear
		// 'busy' flag
		if (lyricWriter.isComplete())
			status = 3;
		else
			status = -1;
		// Busy is cleared on every ending so a later forced search can start.
		busy = false;
		AppController.getInstance().setNetAnimation(false, searched);
	}

	// interrupting lyrics thread
	public final void interrupt() {

		interrupted = true;
		status = 0;
		// try to close input stream
		try {
			inputStream.close();
		} catch (Exception ignored) {
		}
		// try to close network io connection
		try {
			connection.close();
		} catch (Exception ignored) {
		}
	}

	// convenience method
	// attempts to save lyrics to
	// lyric files
	private static void saveLyric(Lyric lyrics, String fileName) {
		if (lyrics != null && lyrics.isComplete()) {
			String path = null;
			if (LyricsSaver.exists(AppState.LYRIC_DIR))
				path = AppState.LYRIC_DIR;
			else if (LyricsSaver.exists(AppState.DATA_DIR + "lyric/"))
				path = AppState.DATA_DIR + "lyric/";

			if (path != null && fileName != null) {
				// strip extension
				int dot_index = fileName.lastIndexOf('.');
				// A dot at index 0 is kept so hidden-style names are not emptied.
				if (dot_index > 0)
					fileName = fileName.substring(0, dot_index);
				String basePath = path + fileName;
				// Lyrics are written as "<name>.lrc" in the first lyric folder that exists.
				lyrics.setPath(basePath + ".lrc");
				try {
					lyrics.flush();
				} catch (Exception x) {
					Logger.log(x.getMessage(), false);
				}
			}
		}
	}

	// tries the lyric files of one folder,
	// returning as soon as one opens
	private static void openLyricFile(String dir, RecordItem items, Lyric writer) {
		String title = items.columns[2];
		String artist = items.columns[3];
		// file name without extension
		String baseName = items.columns[1];
		int dot_index;
		if (baseName != null && (dot_index = baseName.lastIndexOf('.')) > 0) 
			baseName = baseName.substring(0, dot_index);
		if (title != null) {
			title = TextWrapper.safeFileName(title).trim();
			if (title.length() <= 0)
				title = null;
		}
		if (title != null) {
			String cleanArtist;
			if (artist != null && (cleanArtist = TextWrapper.safeFileName(artist).trim()).length() > 0) {
				try {// search with <Artist>-<Title>
					writer.open(dir + cleanArtist + '-' + title
							+ ".lrc");
					return;
				} catch (Exception ignored) {
					try {// search with <Title>-<Artist>
						writer.open(dir + title + '-' + cleanArtist
								+ ".lrc");
						return;
					} catch (Exception ignored2) {
					}
				}
			}
			// using only the title
			try {
				writer.open(dir + title + ".lrc");
				return;
			} catch (Exception ignored) {
			}
		}
		// last attempt uses the file name
		try {
			// If the file name is null this tries a file literally named "null.lrc".
			writer.open(dir + baseName + ".lrc");
			return;
		} catch (Exception ignored) {
			new Lyric();
			return;
		}
	}

	// searches online by the title and artist tags
	private void searchByTags(RecordItem items, Lyric writer) {
		if (items != null) {
			String title;
			String tagTitle = items.columns[2];
			if (tagTitle != null && tagTitle.trim().length() != 0) {
				title = tagTitle.trim();
			} else {
				// no title tag, fall back to the file name
				title = items.columns[1];
				// With no file name, the last path segment is used and written back into the
				// track.
				if (title == null) {
					title = Strings.items[111];
					int pos;
					if (items.columns[0] != null && (pos = items.columns[0].lastIndexOf('/')) > 0)
						title = items.columns[0].substring(pos + 1);
					items.columns[1] = title;
				}
				int dot_index = title.lastIndexOf('.');
				if (dot_index > 0)
					title = title.substring(0, dot_index);
			}
			String artist = items.columns[3];
			if (artist != null)
				artist = artist.trim();
			String fileName = items.columns[1];
			String fileType = null;
			int dot_index;
			// The type is the text after the last dot.
			if (fileName != null && (dot_index = fileName.lastIndexOf('.')) > 0)
				fileType = fileName.substring(dot_index + 1);
			searchLyric(title, artist, writer, fileType, items.duration, items.bitRate);
			// save lyrics found at first step
			if (AppState.SAVE_LYRICS)
				saveLyric(writer, items.columns[1]); // saving
		}
	}

	// searches online by the file name
	private void searchByFileName(RecordItem items, Lyric writer) {
		if (items != null && items.columns[1] != null) {
			// strip extension
			int dot_index = items.columns[1].lastIndexOf('.');
			String title = dot_index > 0 ? items.columns[1].substring(0,
					dot_index) : items.columns[1];
			// skip when the file name equals the title tag
			if (title != null && title.trim().length() > 0)
				if (!title.equals(items.columns[2])) {
					String fileName = items.columns[1];
					String fileType = null;
					dot_index = fileName.lastIndexOf('.');
					if (dot_index > 0)
						fileType = fileName.substring(dot_index + 1);
					// invoke
					searchLyric(title, null, writer, fileType, items.duration, items.bitRate);
				}
			// save lyrics found at second step
			if (AppState.SAVE_LYRICS)
				saveLyric(writer, items.columns[1]); // saving
		}
	}

	// method tries to search lyrics by given parameters
	private void searchLyric(String title, String artist, Lyric writer,
			String filetype, int duration, int bitrate) {
		StringBuffer url = new StringBuffer();
		String decoded = TextWrapper.decode(new int[]{-109, -116, -102, -50, -121, -122, -119, -119, -109, -56, -110, -123, -122});
		// Empty parameters are still sent with no value so the query always has the same keys.
		url.append("cgi-bin/q?");
		if (title == null || title.trim().length() == 0) {
			title = "";
		}
		url.append("title=");
		url.append(TextWrapper.encode(title));
		url.append("&artist=");
		if (artist != null && artist.trim().length() > 0)
			url.append(TextWrapper.encode(artist));
		url.append("&raw=").append(2);
		url.append("&mediatype=");
		if (filetype != null)
			url.append(TextWrapper.encode(filetype));
		url.append("&duration=");
		if (duration > 0)
			url.append(duration);
		url.append("&bitrate=");
		if (bitrate > 0)
			url.append(bitrate);
		url.append(TTPod.buildStatsQuery());
		String[] cursor = null;
		try {
			connection = LyricConnector.open(url.toString(),
					decoded);
			try {
				inputStream = connection.openInputStream();
				StreamAdapter adapter = new StreamAdapter(
						inputStream, 3);
				XmlParser reader = new XmlParser();
				reader.setInput(adapter);
				reader.next();
				// Enters the root result tag before reading the session id from it.
				reader.seekTag(XmlParser.START_TAG, null, "lrc_list");
				String session = reader.getAttribute(null, "uuid");
				// A non-empty id from the server replaces both stored ids.
				if (session != null && session.trim().length() > 0) {
					AppState.UUID = session;
					TTPod.imei = session;
				}
				results = new Vector();
				cursor = new String[3];// 0 - title, 1 - artist, 2 - content
				int event = reader.getEventType();
				// event 1 ends the document
				loop: while (!interrupted && event != XmlParser.END_DOCUMENT) {
					switch (event) {
					// this is start tag
					case XmlParser.START_TAG:
						if ("lrc".equals(reader.getName())) {
							cursor[0] = reader.getAttribute(null, "title");
							cursor[1] = reader.getAttribute(null, "artist");
						} else if ("content".equals(reader.getName()))
							cursor[2] = "content";

						event = reader.next();
						continue;
					// text inside a tag
					case XmlParser.TEXT:
						if ("content".equals(cursor[2])) {
							cursor[2] = reader.getText().trim();
							// Each stored entry is title, artist and lyric text.
							results.addElement(cursor);
							// keep only the first result
							if (AppState.STOP_AT_FIRST)
								break loop;
							cursor = new String[3];
						}
						// default branch
					default:
						event = reader.next();
						continue;
					}
				}

				adapter.close();
				if (!interrupted) {
					// result size
					int size = results.size();

					// One result loads directly; several open a choice list and keep results,
					// which blocks the file-name search.
					if (size == 1) {
						// forward content
						// to writer
						String[] detail = (String[]) results.elementAt(0);
						writer.load(new LineReader(
								new StringCharReader(detail[2])));
						results = null;
					} else if (size > 1)
						// let the user choose
						showResultList();
					else
						// nothing was found
						results = null;
				} else
					results = null;
			} catch (Exception ex1) {
				System.out.println("LRC Download Error:" + ex1.getMessage());
				ex1.printStackTrace();
				results = null;
				new Lyric();
			} finally {// close stream
				// Runs after errors too; a null stream throws here and is caught by the outer
				// handler.
				inputStream.close();
			}
		} catch (Exception ex2) {
			System.out.println("LRC Connect0 Error:" + ex2.getMessage());
			// Any connection or stream-close failure disables later online searches in this
			// thread.
			networkEnabled = false;
		} finally {
			// close connection
			try {
				connection.close();
				connection = null;
			} catch (Exception ignored) {
			}
		}
	}

	private void showResultList() {
		if (!interrupted && results != null) {
			// result size
			int size = results.size();
			if (size > 1) {
				int sel = List.IMPLICIT;
				List list = new List("\u0412\u044b\u0431\u0435\u0440\u0438\u0442\u0435 \u0442\u0435\u043a\u0441\u0442",
						sel);
				for (int i = 0; i < size; i++) {
					String[] item = (String[]) results.elementAt(i);
					list.append(item[0] + "-" + item[1], null);
				}
				list.addCommand(new Command(Strings.items[1],
						Command.OK, 0));
				list.addCommand(new Command(Strings.items[3],
						Command.CANCEL, 0));
				App.getInstance().show(list);
				list.setCommandListener(this);
			}
		}
	}

	// loads the lyrics picked from the result list
	public final void commandAction(Command c, Displayable d) {
		// The implicit list's select command counts as OK.
		if (c.getCommandType() == Command.OK
				|| c == List.SELECT_COMMAND)
			if (lyricWriter != null && results != null) {
				List list = (List) d;
				int selidx = list.getSelectedIndex();
				String[] srcstr = (String[]) results.elementAt(selidx);
				if (srcstr != null) {
					try {
						lyricWriter.load(new LineReader(new StringCharReader(
								srcstr[2])));
					} catch (Exception ex) {
						Logger.log("INIT WRROR:" + ex.getMessage(), false);
					}
					if (lyricWriter.isComplete()) {
						this.status = 3;
						// Without a file name, lyrics are saved under the last path segment of the
						// track path.
						if (track.columns[1] == null) {
							String fname = Strings.items[111];
							if(track.columns[0] != null) {
								int pos = track.columns[0].lastIndexOf('/');
								if(pos > 0 )
								fname = track.columns[0].substring(pos + 1);
							}
							track.columns[1] = fname;
						}
						if (AppState.SAVE_LYRICS)
							LyricSearchThread.saveLyric(lyricWriter,
									track.columns[1]);
					}
				}
			}
		// Results are cleared on any command so the list cannot be reused.
		results = null;
		// back
		App.getInstance().back();
	}
}
