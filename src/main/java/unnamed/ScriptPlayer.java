/*
 * Interprets byte-coded scripts. Each script's bytes are stored under the short id in their first
 * two bytes, and a run wraps those bytes in a DataInputStream that execute reads opcode by opcode.
 * The opcodes drive drawing, clipping, the map view, dialogs, media playback, the resource cache
 * and session saves. A stream can be run directly by runScript. It can also be queued with
 * queueStream, which signals the engine with 4 so that runQueued takes it off the queue. A third
 * route is deferStream: promoteDeferred later moves such a stream into pendingStreams and signals
 * 3 so that runPending runs it. A small table of short variable ids and string values, held in
 * parallel arrays, is shared by scripts and outside callers.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

public final class ScriptPlayer {
	/**
	 * Number of leading slots in varIds and varValues that hold live variables. Slots at or past
	 * it are spare capacity. Only setVar raises it.
	 */
	private int varsInUse = 0;

	/**
	 * Starts null. setVar allocates and grows it together with varValues, so the two arrays keep
	 * the same index for each variable.
	 */
	private short[] varIds;

	/**
	 * Index-aligned with varIds. Slots added by growth are filled with "".
	 */
	public String[] varValues;

	public int inputVarId;

	/**
	 * Maps IntValue script ids to raw script bytes. Each get and remove builds a fresh IntValue
	 * for the lookup.
	 */
	private Hashtable scripts;

	/**
	 * runPending keeps the stream it is running at the head until it finishes. While the head is
	 * there, promoteDeferred refuses to promote another deferred stream.
	 */
	private final Vector pendingStreams;

	/**
	 * First-in first-out queue filled by queueStream. runQueued removes the head before running
	 * it, so a stream that fails is not run again.
	 */
	private final Vector queuedStreams;

	/**
	 * Holds streams that wait for promoteDeferred. Adding to it raises no signal.
	 */
	private final Vector deferredStreams;

	private EngineState engine;

	private Screen screen;

	private DrawBuffer drawBuffer;

	private ClipRect clip;

	/**
	 * Shared by all instances. It guards the static counter below.
	 */
	private static Object counterLock = new Object();

	/**
	 * Incremented at the start of every execute call, across all instances.
	 */
	private static int activeCount = 0;

	/**
	 * screen, drawBuffer and clip are read from the engine once here. Later changes to
	 * engine.screen are not seen by this player.
	 */
	public ScriptPlayer(EngineState engine) {
		super();
		this.scripts = new Hashtable();
		this.pendingStreams = new Vector();
		this.queuedStreams = new Vector();
		this.deferredStreams = new Vector();

		this.inputVarId = -1;
		this.engine = engine;
		this.screen = this.engine.screen;
		this.drawBuffer = this.screen.drawBuffer;
		this.clip = this.screen.clip;
	}

	public final void queueStream(DataInputStream stream) {
		// Only the vector is locked. signal(4) is raised after the lock is released.
		synchronized (this.queuedStreams) {
			this.queuedStreams.addElement(stream);
		}

		this.engine.signal(4);
	}

	/**
	 * Takes the head of queuedStreams and runs it. On an empty vector, firstElement throws
	 * NoSuchElementException. The catch swallows it, as it swallows any script error, so an empty
	 * queue is a no-op.
	 */
	public final void runQueued() {
		try {
			DataInputStream stream = null;

			synchronized (this.queuedStreams) {
				stream = (DataInputStream) this.queuedStreams.firstElement();
				this.queuedStreams.removeElement(stream);
			}

			this.runStream(stream);
		} catch (Throwable ignored) {
		}

	}

	public final void deferStream(DataInputStream stream) {
		synchronized (this.deferredStreams) {
			this.deferredStreams.addElement(stream);
		}
	}

	/**
	 * Example: with flag bit 4194304 set, pendingStreams empty and deferred holding A and B, A
	 * moves to pending and 3 is signalled. Further calls return at once until runPending has
	 * finished A and removed it.
	 */
	public final void promoteDeferred() {
		synchronized (this.pendingStreams) {
			if (this.pendingStreams.size() > 0) {
				return;
			}
		}

		Object stream = null;
		synchronized (this.deferredStreams) {
			// Both the non-empty check and the flag test must pass. Otherwise the deferred stream
			// stays where it is.
			if (this.deferredStreams.size() > 0
					&& (this.engine.getFlags() & 4194304) != 0) {
				stream = this.deferredStreams.firstElement();
				this.deferredStreams.removeElement(stream);
			}
		}

		if (stream != null) {
			synchronized (this.pendingStreams) {
				this.pendingStreams.addElement(stream);
			}

			this.engine.signal(3);
		}
	}

	/**
	 * The head is read but left in place while it runs. The finally block then removes it even if
	 * the script throws. An empty vector makes firstElement throw, and that is swallowed here.
	 */
	public final void runPending() {
		try {
			DataInputStream stream = null;

			synchronized (this.pendingStreams) {
				stream = (DataInputStream) this.pendingStreams.firstElement();
			}

			if (stream != null) {
				try {
					this.runStream(stream);
				} finally {
					synchronized (this.pendingStreams) {
						this.pendingStreams.removeElement(stream);
					}
				}

			}
		} catch (Throwable ignored) {
		}
	}

	/**
	 * Removing an id that is not loaded leaves the table unchanged.
	 */
	private void unloadScript(int scriptId) {
		this.scripts.remove(new IntValue(scriptId));
	}

	/**
	 * The first two bytes are the script id, the short that runStream later reads from the stored
	 * array.
	 */
	public final void loadScript(byte[] data) {
		int scriptId = GameMode.readShort(data, 0);
		IntValue key = new IntValue(scriptId);
		this.scripts.put(key, data);
	}

	private void loadTypeScripts(int typeId, int version) {
		byte[][] scriptData = null;
		// The index is released and unloaded before the type's byte arrays are registered. Each
		// array becomes a script keyed by its first two bytes, and a later array with the same id
		// replaces an earlier one.
		int index = this.engine.cache.acquirePotype(typeId, version, false);
		this.engine.cache.flushPotype(index);
		this.engine.renderThread.refresh();
		ObjectType type = this.engine.cache.getPotype(index);
		this.engine.cache.unpinPotype(index);
		scriptData = type.byteArrays;
		// A type with no byte arrays loads no scripts.
		if (scriptData != null) {
			for (index = 0; index < scriptData.length; ++index) {
				this.loadScript(scriptData[index]);
			}

		}
	}

	/**
	 * Returns false for -1 and for ids with no loaded script. It returns true for dialog
	 * references and for scripts that were run or queued. With queued set, the method returns
	 * before the script has executed. Each call wraps a fresh stream around the stored bytes, so
	 * the same script can run many times, each with its own read position.
	 */
	public final boolean runScript(int scriptId, boolean queued) throws IOException {
		if (scriptId == -1) {
			return false;
		} else {
			byte[] data = null;
			// Bit 0x4000 marks a dialog reference rather than a script. The low 14 bits are the
			// dialog id, so 0x4005 selects dialog 5 and runs nothing.
			if ((scriptId & 0x4000) != 0) {
				Dialog dialog = this.engine.cache.findEntry(scriptId & 0x3fff);
				this.engine.mapView.setDialog(dialog);
				return true;
			} else {
				IntValue key = new IntValue(scriptId);
				data = (byte[]) this.scripts.get(key);
				if (data == null) {
					return false;
				} else {
					DataInputStream stream = new DataInputStream(new ByteArrayInputStream(data));
					if (queued) {
						this.queueStream(stream);
					} else {
						this.runStream(stream);
					}

					return true;
				}
			}
		}
	}

	// Interprets opcodes until a zero opcode is read or the engine stops running.
	private void execute(DataInputStream in, int scriptId) {
		// Any failure, including the EOFException from reading past the end of the bytes, is
		// rethrown unchecked by the outer catch. runQueued and runPending swallow it. A direct
		// runScript call passes it to its caller.
		try {
			synchronized (counterLock) {
				++activeCount;
			}

			// Long.MAX_VALUE marks that no timing is in progress. Opcode 93 sets the start time,
			// and opcode 94 reports it and resets the mark.
			long startTime = Long.MAX_VALUE;
			// Only opcodes 6 and 7 re-read the current surface. Every other draw opcode uses this
			// cached canvas.
			Canvas2 canvas = this.screen.currentSurface;
			byte op;

			while (this.engine.running && (op = in.readByte()) != 0) {
				switch (op) {
				case -2: {
					in.readUTF();
					continue;
				}
				case -1: {
					int offset;
					// A jump. reset returns to the mark of the underlying ByteArrayInputStream,
					// which is position 0 unless marked, so the offset counts from the script's
					// first byte, including the two id bytes. Example: offset 10 continues at byte
					// 10 of the array. Offset -1 marks the engine finished and ends the script.
					if ((offset = in.readInt()) == -1) {
						this.engine.setFinished(true);
						return;
					}

					in.reset();
					in.skipBytes(offset);
					continue;
				}
				case 1: {
					// In messenger mode 0 the two shorts are still consumed, which keeps the next
					// opcode aligned.
					if (AppContext.messenger.getMode() == 0) {
						in.readShort();
						in.readShort();
						continue;
					}

					this.screen.offsetX = in.readShort();
					this.screen.offsetY = in.readShort();
					continue;
				}
				case 2: {
					this.engine.mapView.setViewBounds(in.readShort(), in.readShort(),
							in.readShort(), in.readShort());
					continue;
				}
				case 3: {
					this.drawBuffer.initBuffer(in.readShort(), in.readShort());
					continue;
				}
				case 4: {
					this.engine.mapView.setSmoothScroll(true);
					continue;
				}
				case 5: {
					this.engine.mapView.setSmoothScroll(false);
					continue;
				}
				case 6: {
					this.drawBuffer.pushToOwner();
					canvas = this.screen.currentSurface;
					continue;
				}
				case 7: {
					this.screen.commit();
					canvas = this.screen.currentSurface;
					continue;
				}
				case 8: {
					this.clip.resetFull();
					continue;
				}
				case 9: {
					this.clip.setRect(in.readShort(), in.readShort(), in.readShort(),
							in.readShort());
					continue;
				}
				case 10: {
					this.clip.clipToIntersection(in.readShort(), in.readShort(),
							in.readShort(), in.readShort());
					continue;
				}
				case 11: {
					this.clip.apply();
					continue;
				}
				case 14: {
					short x = in.readShort();
					short y = in.readShort();
					short width = in.readShort();
					short height = in.readShort();
					short startAngle = in.readShort();
					short arcAngle = in.readShort();
					canvas.drawArc(x, y, width, height, startAngle, arcAngle);
					continue;
				}
				case 15: {
					Image2 image = this.drawBuffer.image;
					short srcX = in.readShort();
					short srcY = in.readShort();
					short srcW = in.readShort();
					short srcH = in.readShort();
					// Operand order is four source shorts, an int mode, then the destination
					// shorts.
					int mode = in.readInt();
					short dstX = in.readShort();
					short dstY = in.readShort();
					canvas.drawBitmapRegion(image, srcX, srcY, srcW, srcH, mode, dstX, dstY);
					continue;
				}
				case 16: {
					canvas.setColor(in.readInt());
					continue;
				}
				case 17: {
					canvas.setStrokeStyle(0);
					continue;
				}
				case 18: {
					canvas.setStrokeStyle(1);
					continue;
				}
				case 19: {
					canvas.fillRect(in.readShort(), in.readShort(), in.readShort(),
							in.readShort());
					continue;
				}
				case 20: {
					canvas.drawRect(in.readShort(), in.readShort(), in.readShort(),
							in.readShort());
					continue;
				}
				case 22: {
					canvas.fillRoundRect(in.readShort(), in.readShort(), in.readShort(),
							in.readShort(), in.readShort(), in.readShort());
					continue;
				}
				case 23: {
					canvas.setClip(this.clip.x, this.clip.y, this.clip.width,
							this.clip.height);
					continue;
				}
				case 24: {
					canvas.setClip(in.readShort(), in.readShort(), in.readShort(),
							in.readShort());
					continue;
				}
				case 25: {
					canvas.copyArea(in.readShort(), in.readShort(), in.readShort(),
							in.readShort(), in.readShort(), in.readShort());
					continue;
				}
				case 26: {
					this.screen.drawFrame(in.readShort(), in.readShort(),
							in.readShort(), in.readShort());
					continue;
				}
				case 27: {
					canvas.fillArc(in.readShort(), in.readShort(), in.readShort(),
							in.readShort(), in.readShort(), in.readShort());
					continue;
				}
				case 28: {
					this.engine.session.menu.setPosition(in.readShort(),
							in.readShort(), in.readShort());
					continue;
				}
				case 29: {
					byte fontId = in.readByte();
					String text = in.readUTF();
					short x = in.readShort();
					short y = in.readShort();
					byte align = in.readByte();
					byte valign = in.readByte();
					ItemLoader font = this.engine.getFont(fontId);
					font.draw(text, x, y, align, valign);
					continue;
				}
				case 40: {
					this.engine.mapView.setMode(in.readByte());
					continue;
				}
				case 41: {
					byte fontId = in.readByte();
					byte anchor = in.readByte();
					String text = in.readUTF();
					short fromX = in.readShort();
					short fromY = in.readShort();
					short toX = in.readShort();
					short toY = in.readShort();
					short duration = in.readShort();
					this.engine.mapView.addPopup(fontId, anchor, text, fromX,
							fromY, toX, toY, duration);
					continue;
				}
				case 42: {
					try {
						int target = in.readInt();
						byte frame = in.readByte();
						short fromX = in.readShort();
						short fromY = in.readShort();
						short toX = in.readShort();
						short toY = in.readShort();
						int duration = in.readInt();
						this.engine.mapView.addEffect(target, frame,
								fromX, fromY, toX, toY, duration);
						continue;
					} catch (Throwable error) {
						throw error;
					}
				}
				case 43: {
					try {
						// A failed platform request is ignored and the script continues.
						AppContext.messenger.platformRequest(in.readUTF());
					} catch (Exception ignored) {
						;
					}

					continue;
				}
				case 44: {
					this.engine.extra = GameMode.readExtra(in, in.readByte());
					continue;
				}
				case 45: {
					int code = in.readInt();
					String name1 = in.readUTF();
					String name2 = in.readUTF();
					// The record written is code, then name1, then name2. The messenger is flushed
					// before the session save.
					ByteArrayOutputStream buffer = new ByteArrayOutputStream();
					DataOutputStream out = new DataOutputStream(buffer);
					out.writeInt(code);
					out.writeUTF(name1);
					out.writeUTF(name2);
					AppContext.messenger.flush();
					this.engine.session.save(buffer.toByteArray());
					continue;
				}
				case 46: {
					byte command = in.readByte();

					switch (command) {
					case 0:
						// Channel bytes are masked with 0xff, so a byte of -1 selects channel 255.
						AppContext.mediaPlayer.init(in.readByte() & 0xff);
						break;
					case 1:
					case 2: {
						int channel = in.readByte() & 0xff;
						String contentType = null;
						int trackId;
						if (command == 1) {
							trackId = in.readShort() & 0xffff;
							if (in.readBoolean()) {
								contentType = in.readUTF();
							}
						} else {
							// Command 2 takes the track id and content type from two configured
							// variables. An unset track variable reads as "", so parseInt throws
							// and the script ends through the outer catch.
							trackId = Integer.parseInt(this.getVarValue(this.engine.config.varIds[8]));
							contentType = this.getVarValue(this.engine.config.varIds[9]);
						}

						int index;
						byte[] data = null;
						// The in-memory resource cache is tried first. Otherwise the archive
						// record is read, and its 12-byte header is parsed for the version used as
						// the cache tag. The header is two unsigned bytes, a short and two ints.
						if ((index = this.engine.resources.find(3, trackId)) != -1) {
							data = this.engine.resources.get(index);
						} else {
							String key = ResourceKeys.keyFor(3, trackId);
							data = this.engine.archive.readRecords(key)[0];
							if (data != null) {
								ByteArrayInputStream source = new ByteArrayInputStream(data);
								DataInputStream header = new DataInputStream(source);
								header.readUnsignedByte();
								header.readUnsignedByte();
								header.readShort();
								int version = header.readInt();
								header.readInt();
								this.engine.resources.put(3, trackId, version, data, true);
							}
						}

						if (data != null) {
							// Drops the 12-byte header before inflating.
							System.arraycopy(data, 12, data, 0, data.length - 12);
							data = GameMode.inflate(data, data.length - 12);
							AppContext.mediaPlayer.load(channel, trackId, data, contentType);
						}
						break;
					}
					case 3:
						AppContext.mediaPlayer.closePlayer(in.readByte() & 0xff);
						break;
					case 4:
						AppContext.mediaPlayer.stopAll();
						break;
					case 5:
						AppContext.mediaPlayer.play(in.readByte() & 0xff, in.readByte());
						break;
					case 6: {
						MediaPlayer player = AppContext.mediaPlayer;
						int channel = in.readByte() & 0xff;
						// The four shorts are read only to stay aligned, and the player is then
						// stopped.
						in.readShort();
						in.readShort();
						in.readShort();
						in.readShort();
						player.stopPlayer(channel);
						break;
					}
					case 7:
						AppContext.mediaPlayer.pause(in.readByte() & 0xff);
						break;
					case 8:
						AppContext.mediaPlayer.prefetchPlayer(in.readByte() & 0xff);
						break;
					case 9:
						AppContext.mediaPlayer.closeAll();
						break;
					case 10: {
						String protocol = null;
						if (in.readBoolean()) {
							protocol = in.readUTF();
						}
						String[] contentTypes = AppContext.mediaPlayer.getSupportedContentTypes(protocol);
						ByteArrayOutputStream buffer = new ByteArrayOutputStream();
						DataOutputStream out = new DataOutputStream(buffer);
						// The reply gives the queried protocol ("" when none was sent), followed
						// by the supported content types, and is saved under request id 52.
						// Command 11 mirrors this under 53.
						out.writeUTF(protocol == null ? "" : protocol);
						GameMode.writeStrings(out, contentTypes);
						this.engine.session.save(52, buffer.toByteArray());
						break;
					}
					case 11: {
						String contentType = null;
						if (in.readBoolean()) {
							contentType = in.readUTF();
						}
						String[] protocols = AppContext.mediaPlayer.getSupportedProtocols(contentType);
						ByteArrayOutputStream buffer = new ByteArrayOutputStream();
						DataOutputStream out = new DataOutputStream(buffer);
						out.writeUTF(contentType == null ? "" : contentType);
						GameMode.writeStrings(out, protocols);
						this.engine.session.save(53, buffer.toByteArray());
						break;
					}
					}

					continue;
				}
				case 47: {
					byte kind = in.readByte();
					short resourceId = in.readShort();
					int version = in.readInt();
					int code = in.readInt();
					// The trailing byte is consumed and not used.
					in.readByte();
					int index;
					boolean stale = false;
					// A resource already in the cache is stale only when its tag differs from the
					// version. An archive record must match both version and code. A missing
					// record is stale as well. Example: an archived version 3 against a requested
					// version 4 deletes the record and requests the resource again.
					if ((index = this.engine.resources.find(kind, resourceId)) != -1) {
						if (this.engine.resources.getTag(index) != version) {
							stale = true;
						}
					} else {
						String key = ResourceKeys.keyFor(kind, resourceId);
						byte[] data = this.engine.archive.readRecords(key)[0];
						if (data != null) {
							ByteArrayInputStream source = new ByteArrayInputStream(data);
							DataInputStream header = new DataInputStream(source);
							header.readUnsignedByte();
							header.readUnsignedByte();
							header.readShort();
							int storedVersion = header.readInt();
							int storedCode = header.readInt();
							if (storedVersion != version || storedCode != code) {
								stale = true;
								// so that the request below is not answered from the archive
								this.engine.archive.delete(key);
							}
						} else {
							stale = true;
						}
					}

					if (stale) {
						this.engine.session.requestResource(kind, resourceId, version);
					}
					continue;
				}
				case 48: {
					this.engine.archive.deleteStores("c_");
					continue;
				}
				case 49: {
					int kind = in.readByte() & 0xff;
					int resourceId = in.readShort() & 0xffff;
					int index;
					// Only one store is cleared. A resource found in the in-memory cache is not
					// also deleted from the archive.
					if ((index = this.engine.resources.find(kind, resourceId)) != -1) {
						this.engine.resources.remove(index);
					} else {
						String key = ResourceKeys.keyFor(kind, resourceId);
						this.engine.archive.delete(key);
					}
					continue;
				}
				case 50: {
					// Flag bits: 1 selects the dialog afterwards, 2 sets overlay, 4 replaces, and
					// 8 and 16 go to the constructor. Example: 0x05 replaces and then selects,
					// without overlay.
					short dialogId = in.readShort();
					byte dialogFlags = in.readByte();
					boolean overlay = (dialogFlags & 2) != 0;
					int select = (dialogFlags & 0x1) != 0 ? 1 : 0;
					int replace = (dialogFlags & 0x4) != 0 ? 1 : 0;
					boolean replacesSaved = (dialogFlags & 0x8) != 0;
					boolean hasTextInput = (dialogFlags & 0x10) != 0;
					Dialog oldDialog = this.engine.cache.findEntry(dialogId);
					boolean wasSaved = false;
					// With the replace bit set, the old dialog is taken out of the list. Whether
					// it was the saved dialog is remembered, so the new dialog can take its place
					// there.
					if (replace != 0 && oldDialog != null) {
						try {
							wasSaved = this.engine.mapView.savedDialog == oldDialog;
						} catch (Exception ignored) {
							;
						}

						synchronized (this.engine.cache.entries) {
							this.engine.cache.entries.removeElement(oldDialog);
						}
					}

					Dialog newDialog = oldDialog;
					// Without the replace bit, an existing dialog keeps its state and its encoded
					// data is skipped so the stream stays aligned.
					if (replace == 0 && oldDialog != null) {
						Dialog.skip(in);
					} else {
						newDialog = new Dialog(this.engine, dialogId, overlay, replacesSaved, hasTextInput, in);
					}

					// Only with the replace bit does a dialog enter the cache list. A dialog built
					// because none existed, without replace, is only shown when the select bit is
					// set.
					if (replace != 0 && newDialog != null) {
						synchronized (this.engine.cache.entries) {
							this.engine.cache.entries.addElement(newDialog);
						}

						if (wasSaved) {
							this.engine.mapView.savedDialog = newDialog;
						}
					}

					if (select != 0) {
						this.engine.mapView.setDialog(newDialog);
					}
					continue;
				}
				case 51: {
					byte action = in.readByte();
					ClickListener listener = this.engine.mapView;
					// Most actions below work on the dialog that the map view currently holds.
					Dialog dialog = listener.getDialog();

					switch (action) {
					case 4:
						this.runScript(dialog.selectedScript(), false);
						break;
					case 5:
						dialog.show();
						break;
					case 6:
						dialog.hide();
						break;
					case 7:
						dialog.enable();
						break;
					case 8:
						dialog.disable();
						break;
					case 9:
						dialog.freeze();
						break;
					case 10:
						dialog.unfreeze();
						break;
					case 11:
						dialog.scaleUp();
						break;
					case 12:
						dialog.scaleDown();
						break;
					case 13:
						dialog.flipY();
						break;
					case 14:
						dialog.flipX();
						break;
					case 15:
						dialog.rotate();
						break;
					case 16:
						dialog.fade();
						break;
					case 17:
						dialog.fadeIn();
						break;
					case 18:
						dialog.fadeOut();
						break;
					case 19:
						listener.restoreView(scriptId);
						break;
					case 20:
						// Actions 20 and 24 end the whole script with return, which skips the
						// repaint below.
						this.engine.setPhase(6);
						return;
					case 21:
						listener.showMessageBox();
						break;
					case 22:
						listener.hideMessageBox();
						break;
					case 23:
					default:
						break;
					case 24:
						dialog.remove();
						return;
					case 25: {
						// The operands are interleaved: label, ok label, scrollX, back label,
						// scrollY, maxSize, then constraints. The message box is cleared before
						// its text is read into the form.
						String label = in.readUTF();
						listener.messageBox.clear();
						String inputText = listener.messageBox.getText();
						String okLabel = in.readUTF();
						short scrollX = in.readShort();
						String backLabel = in.readUTF();
						short scrollY = in.readShort();
						short maxSize = in.readShort();
						int constraints = in.readInt();
						if (dialog != null && dialog.active) {
							listener.restoreView(scriptId);
						}

						this.engine.session.getTouchState().showForm(null, label, inputText, null, okLabel, scrollX,
								backLabel, scrollY, maxSize, constraints);
						break;
					}
					case 26:
						listener.clearMessage();
						break;
					case 27:
						listener.sendMessage();
						break;
					case 28:
						listener.showHelp();
					}

					// The dialog's look may have changed.
					this.engine.renderThread.requestRepaint();
					continue;
				}
				case 52: {
					short dialogId = in.readShort();
					Dialog dialog = this.engine.cache.findEntry(dialogId);
					this.engine.mapView.setDialog(dialog);
					continue;
				}
				case 53: {
					short dialogId = in.readShort();
					this.engine.cache.removeEntry(dialogId);
					continue;
				}
				case 54: {
					this.engine.mapView.getDialog().load(in);
					continue;
				}
				case 55: {
					// The dialog is parsed from the stream and shown, but it is not added to the
					// cache entries.
					Dialog inlineDialog = new Dialog(in, this.engine);
					this.engine.mapView.setDialog(inlineDialog);
					continue;
				}
				case 60: {
					this.engine.mapView.loadState(in);
					continue;
				}
				case 61: {
					this.engine.mapView.setAnimationFrame(in.readByte());
					continue;
				}
				case 68: {
					this.engine.mapView.scrollToTile(in.readShort(), in.readShort(),
							in.readByte(), in.readInt());
					continue;
				}
				case 69: {
					this.engine.mapView.scrollByTiles(in.readShort(), in.readShort(),
							in.readByte(), in.readInt());
					continue;
				}
				case 70: {
					this.engine.renderThread.reset();
					continue;
				}
				case 71: {
					this.engine.mapView.setMapBounds(in.readShort(), in.readShort(),
							in.readShort(), in.readShort());
					continue;
				}
				case 72: {
					this.engine.mapView.scrollByPixels(in.readShort(), in.readShort(),
							in.readByte(), in.readInt());
					continue;
				}
				case 73: {
					this.engine.mapView.panTo(in.readShort(), in.readShort(),
							in.readByte(), in.readInt());
					continue;
				}
				case 74: {
					this.engine.mapView.moveCursorTo(in.readByte(), in.readByte(),
							in.readByte(), in.readInt());
					continue;
				}
				case 75: {
					this.engine.mapView.moveCursorBy(in.readByte(), in.readByte(),
							in.readByte(), in.readInt());
					continue;
				}
				case 76: {
					int id = in.readInt();
					this.engine.mapView.centreOnObject(id, in.readByte(), in.readInt());
					continue;
				}
				case 77: {
					int id = in.readInt();
					short xVal = in.readShort();
					short yVal = in.readShort();
					this.engine.mapView.moveObjectTo(id, xVal, yVal,
							in.readByte(), in.readInt());
					continue;
				}
				case 78: {
					int id = in.readInt();
					byte column = in.readByte();
					byte row = in.readByte();
					this.engine.mapView.moveObjectToCell(id, column, row,
							in.readByte(), in.readInt());
					continue;
				}
				case 79: {
					int id = in.readInt();
					byte dx = in.readByte();
					byte dy = in.readByte();
					this.engine.mapView.moveObjectByCells(id, dx, dy,
							in.readByte(), in.readInt());
					continue;
				}
				case 80: {
					int animationId = in.readInt();
					int delay;
					// Sleeps until the animation reports no time remaining.
					while (this.engine.running
							&& (delay = this.engine.mapView.remainingMoveTime(animationId)) != 0) {
						Thread.sleep(delay);
					}
					continue;
				}
				case 81: {
					this.engine.mapView.readState(in);
					continue;
				}
				case 83: {
					int id = in.readInt();
					byte flags = in.readByte();
					byte frame = in.readByte();
					byte effect = in.readByte();
					byte extra = in.readByte();
					byte hoverCursor = in.readByte();
					short x = in.readShort();
					short y = in.readShort();
					String labelA = in.readUTF();
					String labelB = in.readUTF();
					String labelC = in.readUTF();
					short typeId = in.readShort();
					int version = in.readInt();
					this.engine.mapView.addObject(id, flags, frame, effect,
							extra, hoverCursor, x, y, labelA, labelB, labelC, typeId, version);
					continue;
				}
				case 84: {
					int[] values = GameMode.readIntArray(in);
					this.engine.mapView.scheduleRemoval(values);
					continue;
				}
				case 90: {
					Thread.yield();
					this.engine.renderThread.nextFrame();
					continue;
				}
				case 91: {
					Thread.yield();
					// Up to 255 frames are advanced. The loop stops early if the engine stops
					// running.
					int frames = in.readUnsignedByte();
					while (this.engine.running && (frames--) > 0) {
						this.engine.renderThread.nextFrame();
					}
					continue;
				}
				case 92: {
					Thread.yield();
					continue;
				}
				case 93: {
					startTime = System.currentTimeMillis();
					continue;
				}
				case 94: {
					// A 94 with no earlier 93 passes Long.MAX_VALUE as the start time.
					EngineState.recordTime(in.readInt(), startTime);
					startTime = Long.MAX_VALUE;
					continue;
				}
				case 95: {
					int ticks = in.readUnsignedByte();
					while (this.engine.running && (ticks--) > 0) {
						this.engine.renderThread.tick();
					}
					continue;
				}
				case 100: {
					// Opcodes 100 and 101 bind their work to the id of the script that is running.
					this.engine.startScript(scriptId);
					continue;
				}
				case 101: {
					int delay = in.readInt();
					int interval = in.readInt();
					boolean repeat = in.readBoolean();
					short count = in.readShort();
					ScriptTimer timer = new ScriptTimer(this.engine, delay, interval, repeat, count);
					this.engine.setTimer(timer, scriptId);
					continue;
				}
				case 102: {
					this.engine.clearFlags(-1664090112);
					continue;
				}
				case 103: {
					// The wait continues until every required bit is set. Example: required 0x3
					// with flags 0x1 keeps idling.
					int required = in.readInt();
					while (this.engine.running
							&& (this.engine.getFlags() & required) != required) {
						this.engine.renderThread.idle();
					}
					continue;
				}
				case 104: {
					int wanted = in.readInt();
					// Any one wanted bit ends the wait. A zero mask never matches, so the wait
					// then ends only when the engine stops.
					while (this.engine.running && (this.engine.getFlags() & wanted) == 0) {
						this.engine.renderThread.idle();
					}
					continue;
				}
				case 105: {
					int required = in.readInt();
					int forbidden = in.readInt();
					while (this.engine.running) {
						int flags = this.engine.getFlags();
						if ((flags & required) == required && (flags & forbidden) == 0) {
							break;
						}

						this.engine.renderThread.idle();
					}
					continue;
				}
				case 110: {
					// The new menu is retained before the old one is released. It is then loaded
					// and installed.
					Menu newMenu = new Menu(null, in, this.engine);
					newMenu.retain();
					if (this.engine.session.menu != null) {
						this.engine.session.menu.release();
						this.engine.session.menu = null;
					}

					newMenu.load();
					this.engine.session.menu = newMenu;
					continue;
				}
				case 111: {
					this.engine.renderThread.refresh();
					continue;
				}
				case 112: {
					this.engine.setPhase(in.readInt());
					continue;
				}
				case 113: {
					int expected = in.readInt();
					while (this.engine.running
							&& this.engine.waitValue != expected) {
						this.engine.renderThread.sleepTick();
					}
					continue;
				}
				case 114: {
					short requestId = in.readShort();
					// readLength checks the length against the bytes left before the array is
					// allocated.
					byte[] bytes = new byte[readLength(in)];
					GameMode.readFully(in, bytes, null);
					this.engine.session.save(requestId, bytes);
					continue;
				}
				case 115: {
					short requestId = in.readShort();
					byte[] bytes = this.engine.mapView.getDialog().serialize();
					this.engine.session.save(requestId, bytes);
					continue;
				}
				case 116: {
					short requestId = in.readShort();
					int length = readLength(in);
					// Eight extra bytes hold two shorts and the fallback index.
					byte[] payload = new byte[length + 8];
					GameMode.readFully(in, payload, length, null);
					ClickListener listener = this.engine.mapView;
					if (listener.hoverObject != null && listener.hoverObject.flags != 0
							&& listener.hoverObject.hoverCursor != -1) {
						continue;
					}

					if (listener.level.isometric) {
						GameMode.writeShortAt(listener.cursorX, payload, length);
						GameMode.writeShortAt(listener.cursorY, payload, length + 2);
					} else {
						GameMode.writeShortAt(listener.tileX, payload, length);
						GameMode.writeShortAt(listener.tileY, payload, length + 2);
					}

					int fallbackIndex = -1;
					if (listener.selectedObject != null) {
						fallbackIndex = listener.selectedObject.id;
					}

					GameMode.writeIntAt(fallbackIndex, payload, length + 4);
					this.engine.session.save(requestId, payload);
					continue;
				}
				case 117: {
					this.loadTypeScripts(in.readShort(), in.readInt());
					continue;
				}
				case 118: {
					short total;
					// -1 unloads every script. Otherwise that many ids follow, one short each.
					if ((total = in.readShort()) == -1) {
						this.scripts.clear();
					} else {
						for (int n = 0; n < total; ++n) {
							this.unloadScript(in.readShort());
						}
					}
					continue;
				}
				case 119: {
					// The nested script runs to completion on this thread, with its own stream,
					// before this script continues.
					this.runScript(in.readShort(), false);
					continue;
				}
				case 121: {
					int varCount = in.readUnsignedByte();

					for (int n = 0; n < varCount; ++n) {
						// Ids come from a signed byte, so this opcode can only set ids from -128
						// to 127.
						short varId = in.readByte();
						String value = in.readUTF();
						this.setVar(varId, value);
					}
					continue;
				}
				case 122: {
					// Whatever the engine reads from the stream here advances this script's
					// position as well.
					this.engine.pushStream(in);
					continue;
				}
				case 123: {
					this.engine.loadState(in);
					continue;
				}
				case 124: {
					String text = in.readUTF();
					this.engine.mapView.typeText(text);
					continue;
				}
				default:
					// Unknown opcodes consume no operand bytes, so the next byte is read as an
					// opcode.
					continue;
				}
			}
		} catch (Throwable error) {
			throw rethrow(error);
		}

	}

	/**
	 * Never returns null. An unknown id or a null value gives "". The id doubles as the slot hint,
	 * so ids assigned 0, 1, 2 in order are found without a search.
	 */
	public final String getVarValue(int varId) {
		int index = -1;
		String value = "";
		if ((index = this.indexOfVar(varId, varId)) != -1 && (value = this.varValues[index]) != null) {
			return value;
		} else {
			value = "";
			return value;
		}
	}

	public final void setVar(int varId, String value) {
		int index = -1;
		if ((index = this.indexOfVar(varId, varId)) == -1) {
			int capacity;
			// Full arrays grow by 10. Example: with capacity 10 and 10 slots in use, a new id
			// resizes both arrays to 20 and takes slot 10.
			if ((capacity = GameMode.capacity(this.varIds)) <= varsInUse) {
				this.varIds = GameMode.resize(this.varIds, capacity + 10);
				this.varValues = GameMode.resize(this.varValues, capacity + 10, "");
			}

			index = varsInUse++;
			this.varIds[index] = (short) varId;
			this.varValues[index] = value;
		}

		// An existing variable is overwritten in place. A new one has just been given a slot
		// above.
		if (index != -1) {
			this.varValues[index] = value;
		}

	}

	/**
	 * Each stream begins with a short script id that execute then uses for opcode 51 (actions 19
	 * and 25) and opcodes 100 and 101. So a stream handed to runStream must still be positioned at
	 * its first byte.
	 */
	private void runStream(DataInputStream stream) throws IOException {
		// Reading the id advances the stream past it, so execute starts at the first opcode.
		int scriptId = stream.readShort();
		this.execute(stream, scriptId);
	}

	// Reads a byte count that must fit within the rest of the script.
	private static int readLength(DataInputStream in) throws IOException {
		int length = in.readInt();
		// Example: a length of 100 with 40 bytes left throws, and the script ends through
		// execute's catch.
		if (length < 0 || length > in.available()) {
			throw new IOException("invalid length: " + length);
		}
		return length;
	}

	// Tries the hinted slot first, then searches the ids in use (the empty slots past them hold 0).
	public final int indexOfVar(int varId, int hint) {
		try {
			// A hint past the slots in use is passed over, and a negative one raises an exception,
			// which is swallowed. The lookup then falls back to a linear search, and also uses that
			// search before any variable exists.
			if (hint != -1 && hint < this.varsInUse && this.varIds[hint] == varId) {
				return hint;
			}
		} catch (Throwable ignored) {
		}

		int index = GameMode.findCodeIndex((short) varId, this.varIds);
		// An index at or past varsInUse would be a spare slot, so it counts as not found. A search
		// result of -1 also comes back as -1.
		return index < this.varsInUse ? index : -1;
	}

	// Rethrows any throwable without declaring it.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		// The cast is unchecked, so T stays unchecked at the call site. Checked exceptions such as
		// IOException therefore leave execute without being declared. The return type lets callers
		// write throw rethrow(...), but the method always throws.
		throw (T) thrown;
	}
}
