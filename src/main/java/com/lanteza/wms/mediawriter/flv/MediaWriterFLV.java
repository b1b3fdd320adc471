/*
 * Writes batches of audio, video and data packets from a stream into an FLV file, either starting
 * a new file or appending to an existing one. The first batch of a write (startOfWrite) prepares
 * the file and resets the running timecodes, and on a new file it writes the header, metadata and
 * a leading audio tag. Later batches are appended. When waiting for a video keyframe, packets are
 * merged into one list and filtered one by one, and otherwise they are handed to FLVUtils in bulk.
 * A batch flagged closeFile patches the header flags and duration into the file and notifies the
 * application once per write.
 */
package com.lanteza.wms.mediawriter.flv;

import com.lanteza.util.AMFUtils;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.FileUtils;
import com.lanteza.util.IFLVWriterAdjustTimecode;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaWriter;
import com.lanteza.wms.stream.MediaWriterItem;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang.time.FastDateFormat;

/**
 * Instances keep state between calls to writePackets, so one writer should serve a single stream
 * file for a whole write session.
 */
public class MediaWriterFLV implements IMediaWriter
{
	protected IMediaStream parent = null;
	protected MediaWriterItem mediaWriterItem = null;
	/**
	 * Three running timecodes that FLVUtils advances as it writes. All three are seeded with the
	 * same start value, and the largest becomes the duration when not in keyframe-wait mode.
	 */
	protected long[] currentTCs = new long[3];
	protected long duration = 0;
	protected Map<String, Object> extraMetadata = new HashMap<String, Object>();
	/**
	 * When true, an existing file that is not being appended to is handed to FileUtils.versionFile
	 * instead of being deleted.
	 */
	protected boolean versionFile = false;
	protected boolean waitForVideoKeyFrame = false;
	protected boolean audioWaitForVideoKeyFrame = false;
	protected boolean hitVideoKeyFrame = false;
	/**
	 * Set on the first batch when waitForVideoKeyFrame is on. It stays set for the rest of the
	 * session and selects the per-packet path.
	 */
	protected boolean waitForKeyFrameMode = false;
	protected long waitForKeyDuration = 0;
	protected long waitForKeyStartTC = 0;
	protected boolean hitFirstRealFrame = false;
	/**
	 * Codec config packets held back while waiting for a keyframe, and written just before the
	 * first audio or video packet that is kept.
	 */
	protected AMFPacket audioCodecConfig = null;
	protected AMFPacket videoCodecConfig = null;
	protected boolean notifyWriteComplete = true;
	protected boolean hasAudio = false;
	protected boolean hasVideo = false;
	/**
	 * Header flags read from an existing file when appending. They are OR-ed into the final flags
	 * so earlier content keeps its flags.
	 */
	protected byte audioVideoFlags = 0;
	
	/**
	 * Absolute timecode of the first packet kept in keyframe-wait mode. Later packets are written
	 * relative to it.
	 */
	private long firstFrameTC = 0;
	
	public void setMediaWriterItem(MediaWriterItem mediaWriterItem)
	{
		this.mediaWriterItem = mediaWriterItem;
	}
	
	public void setParent(IMediaStream parent)
	{
		this.parent = parent;
	}

	public void writePackets(List audioBuffers, List videoBuffers, List dataBuffers, List audioTimecodes, List videoTimecodes, List dataTimecodes, List dataExtras, boolean startOfWrite, boolean closeFile)
	{
		boolean writeHeader = true;
		boolean append = false;
		
		File streamFile = parent.getStreamFileForWrite();
		append = parent.isAppend();
		
		// Only the first batch of a write decides between appending, versioning or deleting. Every
		// later batch appends to what the first one wrote.
		if (startOfWrite)
		{
			long startTC = 0;
			
			if (streamFile.exists())
			{
				if (append)
				{
					// Appending continues timecodes from the last tag in the file, so new tags
					// follow on without going back to zero.
					startTC = FLVUtils.getLastTC(streamFile);
					audioVideoFlags = FLVUtils.getHeaderFlags(streamFile);
				}
				else if (versionFile)
					FileUtils.versionFile(streamFile);
				else
					try{streamFile.delete();}catch(Exception e){}
			}
			else
				append = false;
			
			currentTCs[0] = startTC;
			currentTCs[1] = startTC;
			currentTCs[2] = startTC;
			
			waitForKeyStartTC = startTC;
			notifyWriteComplete = true;
		}
		else
			append = true;
		
		if (startOfWrite && waitForVideoKeyFrame)
		{
			// Audio is held back until the first video keyframe only when this first batch has
			// more than two video packets. Otherwise audio is written at once.
			audioWaitForVideoKeyFrame = videoBuffers.size() > 2;
			waitForKeyFrameMode = true;
		}		
		
		FileOutputStream fos = null;
		try
		{
			// These checks only log a warning. The open below is still attempted, and any failure
			// lands in the catch.
			if (streamFile.getParentFile() == null)
			{
				WMSLoggerFactory.getLogger(MediaWriterFLV.class).warn(JSON.indexOf("", 1487 / 222)+streamFile.getPath());
			}
			else if (!streamFile.getParentFile().exists())
			{
				WMSLoggerFactory.getLogger(MediaWriterFLV.class).warn(JSON.indexOf("", 90 + 105)+streamFile.getParentFile().getPath());
			}
			else if (streamFile.exists() && !streamFile.canWrite())
			{
				WMSLoggerFactory.getLogger(MediaWriterFLV.class).warn(JSON.indexOf("", 41 * 61)+streamFile.getPath());
			}
			
			fos = new FileOutputStream(streamFile, append);

			if (startOfWrite)
			{		
				String encoder = null;
				int height = -1;
				int width = -1;
				
				// write header
				if (!append)
				{
					int dataLen = 0;
					byte[] dataChunk = null;
					
					// write the metadata chunk
					if (dataBuffers.size() > 0)
					{
						try
						{
							// try to parse the metadata
							ByteBuffer dataBuffer = (ByteBuffer)dataBuffers.get(0);
							if (dataBuffer != null)
							{
								AMFDataList dataList = new AMFDataList(dataBuffer);
								
								if (dataList != null && dataList.size() >= 2)
								{
									String eventName = dataList.getString(0);
									
									if (eventName != null)
									{
										// If the first string matches this name, it is removed and
										// the next string is taken as the event name.
										if (eventName.equalsIgnoreCase(Base64.split(51 * 5, "")))
										{
											dataList.remove(0);
											eventName = dataList.getString(0);
										}
										if (eventName.equalsIgnoreCase(Base64.split(1006 / 165, "")))
										{
											AMFDataMixedArray amfDataMixedArrayOrig = (AMFDataMixedArray)dataList.get(1);
	
											if (amfDataMixedArrayOrig != null)
											{
												if (!amfDataMixedArrayOrig.containsKey(JSON.indexOf("", 47 * 49)))
													amfDataMixedArrayOrig.put(JSON.indexOf("", 144 / 38), new AMFDataItem(0.0));

												if (!amfDataMixedArrayOrig.containsKey(Base64.split(59 * 5, "")))
												{
													Date date = new Date();
													String creationDate = FastDateFormat.getInstance(Base64.split(53 * 13, ""), SystemUtils.defaultTimeZone, Locale.US).format(date);
													amfDataMixedArrayOrig.put(Base64.split(-25 - -63, ""), new AMFDataItem(creationDate));
												}
												
												if (!amfDataMixedArrayOrig.containsKey(JSON.indexOf("", 9 - 2)) && width >= 0)
													amfDataMixedArrayOrig.put(JSON.indexOf("", 116 - 66), new AMFDataItem(width));

												if (!amfDataMixedArrayOrig.containsKey(Base64.split(-64 - 11, "")) && height >= 0)
													amfDataMixedArrayOrig.put(JSON.indexOf("", 516 / 123), new AMFDataItem(height));

												if (!amfDataMixedArrayOrig.containsKey(Base64.split(688 / 157, "")) && encoder != null)
													amfDataMixedArrayOrig.put(Base64.split(963 / 161, ""), new AMFDataItem(encoder));
												
												// add extra metadata
												if (parent != null)
													parent.getStreams().getAppInstance().notifyMediaWriterOnFLVAddMetadata(parent, extraMetadata);
												
												if (extraMetadata != null)
												{
													Object[] params = new Object[1];
													Iterator<String> iter = extraMetadata.keySet().iterator();
													while(iter.hasNext())
													{
														String key = iter.next();
														params[0] = extraMetadata.get(key);
														AMFData[] aparams = AMFUtils.convertParams(params);
														if (aparams != null)
															amfDataMixedArrayOrig.put(key, aparams[0]);
													}
												}
												
												dataChunk = dataList.serialize();
												dataLen = dataChunk.length;
												FLVUtils.writeShortHeader(fos);
												FLVUtils.writeChunk(fos, ByteBuffer.wrap(dataChunk), dataLen, 0, (byte)18);
												writeHeader = false;
												// The consumed metadata packet is removed from all
												// parallel lists so it is not written a second time
												// as an ordinary data tag.
												dataBuffers.remove(0);
												dataTimecodes.remove(0);
												if (dataExtras != null)
													dataExtras.remove(0);
											}
										}
									}
								}
							}
						}
						catch (Exception ex)
						{
						}
					}					
					
					if (writeHeader)
						FLVUtils.writeHeader(fos, 0, height, width, encoder, extraMetadata);

					// write an empty audio tag unless the first audio packet is empty at timecode 0
					boolean createBlankAudio = true;
					if (audioBuffers.size() != 0)
					{
						ByteBuffer buffer = (ByteBuffer)audioBuffers.get(0);
						long timecode = (Long)audioTimecodes.get(0);

						if (timecode == 0 && buffer.limit() == 0)
							createBlankAudio = false;
					}
					if (createBlankAudio)
					{
						hasAudio = true;
						FLVUtils.writeChunk(fos, null, 0, currentTCs[0], (byte)8);
					}
				}
			}

			if (waitForKeyFrameMode)
			{
				// All lists are merged into one list of packets and then cleared, so the caller's
				// lists come back empty after this batch.
				List<AMFPacket>allPackets = FLVUtils.interleavePackets(audioBuffers, videoBuffers, dataBuffers, audioTimecodes, videoTimecodes, dataTimecodes, dataExtras, currentTCs);

				audioBuffers.clear();
				videoBuffers.clear();
				dataBuffers.clear();
				audioTimecodes.clear();
				videoTimecodes.clear();
				dataTimecodes.clear();
				if (dataExtras != null)
					dataExtras.clear();

				Iterator<AMFPacket> it = allPackets.iterator();
				while(it.hasNext())
				{
					AMFPacket amfPacket = it.next();
					
					// normalize timecode
					long packetTC = amfPacket.getAbsTimecode() - firstFrameTC;
					if (packetTC < 0)
						packetTC = 0;

					int amfPacketSize = amfPacket.getSize();
					int amfPacketType = amfPacket.getType();
					
					int amfPacketFirstByte = amfPacketSize>0?amfPacket.getFirstByte():0;
					if (amfPacketType == 8)
					{
						// drop audio packets if we are supposed to wait for keyframe
						if (audioWaitForVideoKeyFrame)
						{
							// While audio waits for a keyframe, audio packets are dropped. An AAC
							// sequence header (codec 10, second byte 0) is kept aside so decoders
							// still get it before the first kept audio.
							if (amfPacketSize > 1)
							{
								int audioCodec = FLVUtils.getAudioCodec(amfPacketFirstByte);
								int amfPacketSecondByte = amfPacket.getSecondByte();
								if (audioCodec == 10 && amfPacketSecondByte == 0)
								{
									audioCodecConfig = amfPacket;
								}
							}
							continue;
						}
						
						if (!hitFirstRealFrame)
						{
							firstFrameTC = packetTC;
							packetTC = 0;
							hitFirstRealFrame = true;
						}
						
						if (audioCodecConfig != null)
						{
							writePacket(fos, audioCodecConfig, waitForKeyStartTC + packetTC);
							audioCodecConfig = null;								
						}
						
						writePacket(fos, amfPacket, waitForKeyStartTC + packetTC);
						waitForKeyDuration = Math.max(waitForKeyStartTC + packetTC, waitForKeyDuration);
						
						hasAudio = true;
					}
					else if (amfPacketType == 9)
					{
						if (amfPacketSize >= 2)
						{
							int amfPacketSecondByte = amfPacket.getSecondByte();
							
							// Two-byte video packets matching this first-byte mask with a second
							// byte of 0 or 1 are skipped without being written.
							if (amfPacketSize == 2 && (amfPacketFirstByte & 0x50) == 0x50 && (amfPacketSecondByte == 0 || amfPacketSecondByte == 1))
							{
								continue;
							}
						}

						boolean isKeyFrame = FLVUtils.isVideoKeyFrame(amfPacket);
						
						// Until the first keyframe, non-keyframes are dropped, and only a codec
						// config packet is remembered. The first keyframe ends waiting for both
						// video and audio.
						if (waitForVideoKeyFrame && !hitVideoKeyFrame)
						{
							if (!isKeyFrame)
							{
								if (amfPacketSize > 1)
								{
									FLVUtils.getVideoCodec(amfPacketFirstByte);
									if (FLVUtils.isVideoCodecConfig(amfPacketFirstByte,amfPacket.getSecondByte()))
									{
										videoCodecConfig = amfPacket;
									}
								}

								continue;
							}
							hitVideoKeyFrame = true;
							audioWaitForVideoKeyFrame = false;
						}
							
						if (!hitFirstRealFrame)
						{
							firstFrameTC = packetTC;
							packetTC = 0;
							hitFirstRealFrame = true;
						}
						
						if (videoCodecConfig != null)
						{
							writePacket(fos, videoCodecConfig, waitForKeyStartTC + packetTC);
							videoCodecConfig = null;
						}
						 
						writePacket(fos, amfPacket, waitForKeyStartTC + packetTC);
						waitForKeyDuration = Math.max(waitForKeyStartTC + packetTC, waitForKeyDuration);

						hasVideo = true;
					}
					else if (amfPacketType == 18)
					{
						if (!hitFirstRealFrame)
						{
							firstFrameTC = packetTC;
							packetTC = 0;
							hitFirstRealFrame = true;
						}
						// Cue point timecodes inside the data are rewritten to the new file
						// timecode, when FLVUtils returns an updated packet.
						AMFPacket cuePointPacket = FLVUtils.updateOnCuePointTimecode(amfPacket, waitForKeyStartTC + packetTC);
						if (cuePointPacket != null)
							amfPacket = cuePointPacket;
						writePacket(fos, amfPacket, waitForKeyStartTC + packetTC);
						waitForKeyDuration = Math.max(waitForKeyStartTC + packetTC, waitForKeyDuration);
					}
					else if (amfPacketType == 15)
					{
						if (!hitFirstRealFrame)
						{
							firstFrameTC = packetTC;
							packetTC = 0;
							hitFirstRealFrame = true;
						}
						
						AMFPacket cuePointPacket = FLVUtils.updateOnCuePointTimecode(amfPacket, waitForKeyStartTC + packetTC);
						if (cuePointPacket != null)
							amfPacket = cuePointPacket;
						
						writePacket(fos, amfPacket, waitForKeyStartTC + packetTC);
						waitForKeyDuration = Math.max(waitForKeyStartTC + packetTC, waitForKeyDuration);
					}
				}
			}
			else
			{
				// The flags accumulate across batches, so one batch with media is enough for the
				// header flag at close.
				hasAudio |= audioBuffers != null && !audioBuffers.isEmpty();
				hasVideo |= videoBuffers != null && !videoBuffers.isEmpty();
				
				// The adjuster rewrites cue point timecodes inside data packets as FLVUtils
				// assigns them their file timecodes.
				FLVUtils.writePackets(fos, audioBuffers, videoBuffers, dataBuffers, audioTimecodes, videoTimecodes, dataTimecodes, dataExtras, currentTCs, new IFLVWriterAdjustTimecode(){

					public ByteBuffer adjustDataTimecode(ByteBuffer dataBuffer, int type, long tc)
					{
						return FLVUtils.updateOnCuePointTimecode(dataBuffer, type, tc);
					}						
				});
			}
			
			fos.flush();		
			fos.close();
		}
		catch (Exception e) {
			WMSLoggerFactory.getLogger(MediaWriterFLV.class).error(Base64.split(25 + 117, "")+streamFile.getPath(), e);
		}
		finally
		{
			// Closes the stream on the failure path as well. Close errors are ignored.
			try{if (fos != null) fos.close();}catch(Exception e){}
		}
				
		// Runs even if writing this batch failed. It patches the FLV header flags (4 for audio, 1
		// for video) and the duration directly in the file.
		if (closeFile)
		{
			byte newFlags = 0;
			if (hasAudio)
				newFlags |= 4;
			
			if (hasVideo)
				newFlags |= 1;
			
			byte flags = (byte)(audioVideoFlags | newFlags);
			FLVUtils.writeHeaderFlags(streamFile, flags);
			
			if (waitForKeyFrameMode)
				duration = waitForKeyDuration;
			else
				duration = Math.max(Math.max(currentTCs[0], currentTCs[1]),currentTCs[2]);
			// The duration is held in milliseconds and written in seconds. For example, 90500 ms
			// is written as 90.5.
			FLVUtils.writeDuration(streamFile, ((double)duration)/1000);
			
			// notifyWriteComplete is reset at each startOfWrite, so the application is told once
			// per write session even if closeFile is passed again.
			if (parent != null && notifyWriteComplete)
			{
				parent.getStreams().getAppInstance().notifyMediaWriterOnWriteComplete(parent, streamFile);
				notifyWriteComplete = false;
			}
		}
	}

	/**
	 * Writes one tag sized by the packet buffer's limit, using the packet's own type byte and the
	 * given timecode.
	 */
	private final void writePacket(OutputStream outputStream, AMFPacket amfPacket, long packetTC)
	{
		ByteBuffer dataBuffer = amfPacket.getDataBuffer();
		FLVUtils.writeChunk(outputStream, dataBuffer, dataBuffer.limit(), packetTC, (byte)amfPacket.getType());
	}

	public Map getExtraMetadata()
	{
		return extraMetadata;
	}

	public void setExtraMetadata(Map extraMetadata)
	{
		this.extraMetadata = extraMetadata;
	}

	public boolean isVersionFile()
	{
		return versionFile;
	}

	public void setVersionFile(boolean versionFile)
	{
		this.versionFile = versionFile;
	}

	/**
	 * Entries are merged into the metadata the next time a new file's header is written.
	 */
	public void putMetaData(String key, AMFData value)
	{
		extraMetadata.put(key, value);
	}
	
	public boolean isWaitForVideoKeyFrame()
	{
		return waitForVideoKeyFrame;
	}

	public void setWaitForVideoKeyFrame(boolean waitForVideoKeyFrame)
	{
		this.waitForVideoKeyFrame = waitForVideoKeyFrame;
	}

	/**
	 * Updated only when a batch is written with closeFile, and 0 until then.
	 */
	public long getDuration()
	{
		return duration;
	}
}
