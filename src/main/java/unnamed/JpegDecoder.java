package unnamed;

import java.io.DataInputStream;

import calrarel.CalraRel;

public final class JpegDecoder 
{
	static {
		CalraRel.classLoaded("bg");
	}

	/** The decoded output pixels. */
	public int[]   pixels;
	/** Image width from the frame header. */
	public int     width;
	/** Image height from the frame header. */
	public int     height;
	/** Downscale factor (bit shift) to apply during decoding. */
	public int     reduceShift;
	
  /**
   * Creates a new JPEG decoder, allocates the per-component buffers and loads the shared lookup tables.
   */
	public JpegDecoder()
	{
		this.componentData = new byte[3][];
		this.huffmanTables = new int[6];
		this.huffMaxCode = new int[16][];
		this.huffMinCode = new int[16][];
		this.huffValOffset = new short[16][];
		this.huffValues = new byte[16][];
		this.huffLookup = new byte[16][];
		this.dcPredictors = new short[3];
		this.quantIndex = new int[3];
		this.quantTables = new int[4][];
		this.pendingPos = -1;
		loadTables();
		for(int i = 0; i < 3; i++)
		{
			this.componentData[i] = null;
			this.huffMaxCode[i] = null;
			this.huffMinCode[i] = null;
			this.huffValOffset[i] = null;
			this.huffValues[i] = null;
			this.huffLookup[i] = null;
		}
	}
	
	
  /**
   * Decodes a chunk of JPEG data.
   * If headerOnly is true, parsing stops at the frame header and the image size is returned as width &lt;&lt; 16 | height.
   * @param data : input byte array.
   * @param offset : offset of data.
   * @param length : number of bytes.
   * @param shift : reduce shift for scaling.
   * @param headerOnly : true to decode header only.
   * @return Number of unconsumed bytes when more input is needed, 0 at the end of the image or when the chunk was skipped, the packed size in header mode, or an error code.
   */
	public int decodeData(byte[] data, int offset, int length, int shift, boolean headerOnly)
	{
		int result = 0;
		this.input = data;
		this.inputPos = offset;
		this.inputRemaining = length;
		this.reduceShift = shift;
		mainloop:
		while(result == 0)
		{
			// Consumes the rest of a skipped segment, which may span several chunks. A chunk that
			// lies wholly inside it returns 0.
			while(skipBytes > 0)
			{
				if(skipBytes >= this.inputRemaining)
				{
					skipBytes -= this.inputRemaining;
					return 0;
				}
				this.inputPos += skipBytes;
				this.inputRemaining -= skipBytes;
				skipBytes = 0;
			}
			switch(this.state)
			{
				case 0:
					if(this.inputRemaining >= 2)
					{
						this.inputPos += 2;
						this.inputRemaining -= 2;
						this.state = 1;
					}
					else
					{
						// A non-negative return is the count of bytes not consumed. The caller
						// passes them again, followed by more data.
						return this.inputRemaining;
					}
					break;
				case 1:
				case 2:
					if(this.inputRemaining < 2)
					{
						return this.inputRemaining;
					}
					while(this.inputRemaining >= 2 && result == 0 && skipBytes == 0 && (this.state == 1 || this.state == 2))
					{
						if((this.input[this.inputPos] & 255) != 255)
						{
							this.inputPos++;
							this.inputRemaining--;
						}
						else
						{
							switch(this.input[this.inputPos + 1] & 255)
							{
								// Stuffed 0xFF00 and 0xFF fill bytes advance by one only, so a
								// following 0xFF can still start a marker.
								case 0:
								case 255:
									this.inputPos++;
									this.inputRemaining--;
									break;
								// SOF0 and SOF1 (baseline and extended sequential frame headers).
								// The fixed part of 10 bytes must be in this chunk.
								case 192:
								case 193:
									if(this.inputRemaining >= 4)
									{
										this.segmentRemaining = (this.input[this.inputPos + 2] & 255) << 8 | this.input[this.inputPos + 3] & 255;
										if(this.inputRemaining >= 10)
										{
											this.inputPos += 4;
											this.inputRemaining -= 4;
											this.segmentRemaining -= 2;
											// After moving past marker and length, offset 0 is
											// precision, 1 to 2 is height, 3 to 4 is width and 5
											// is the component count.
											this.width = (this.input[this.inputPos + 3] & 255) << 8 | this.input[this.inputPos + 4] & 255;
											this.height = (this.input[this.inputPos + 1] & 255) << 8 | this.input[this.inputPos + 2] & 255;
											if(headerOnly)
											{
												this.state = 0;
												// For example, 640 x 480 packs to 640 << 16 | 480 =
												// 41943520. The state returns to 0, so a later call
												// starts again by skipping the 2-byte start marker.
												return this.width << 16 | this.height;
											}
											// Truncates, so width 101 with shift 1 gives 50.
											this.scaledWidth = this.width >> this.reduceShift;
											this.scaledHeight = this.height >> this.reduceShift;
											this.pixels = new int[this.scaledWidth * this.scaledHeight];
											this.componentCount = this.input[this.inputPos + 5] & 255;
											for(int i = 0; i < 3; i++)
											{
												// Default selectors are DC table 0 and AC table 4,
												// until a scan header sets them.
												this.huffmanTables[i << 1] = 0;
												this.huffmanTables[(i << 1) + 1] = 4;
											}
											resetState();
											this.inputPos += 6;
											this.inputRemaining -= 6;
											this.segmentRemaining -= 6;
											this.state = 3;
										}
										else
										{
											return this.inputRemaining;
										}
									}
									else
									{
										return this.inputRemaining;
									}
									break;
								// DHT. The whole segment must be in this chunk. When it is not,
								// nothing is consumed and -2 turns into the unconsumed count.
								case 196:
									if(this.inputRemaining < 4)
									{
										result = -2;
									}
									else
									{
										int segmentLength = (this.input[this.inputPos + 2] & 255) << 8 | this.input[this.inputPos + 3] & 255;
										if(this.inputRemaining < segmentLength + 2)
										{
											result = -2;
										}
										else
										{
											segmentLength -= 2;
											this.inputPos += 4;
											this.inputRemaining -= 4;
											while(segmentLength > 0)
											{
												// Folds the table class bit (0x10) into bit 2, so AC
												// tables land at 4 + id. For example, 0x11 (AC, id
												// 1) gives 1 | 4 = 5, which matches the 4 + selector
												// used for AC slots in the scan header.
												int table = this.input[this.inputPos] & 15 | (this.input[this.inputPos] & 16) >> 2;
												this.inputPos++;
												this.inputRemaining--;
												segmentLength--;
												int toRead = 0;
												short[] counts = new short[16];
												int totalCodes = 0;
												int i;
												for(i = 0; i < 16; i++)
												{
													counts[i] = (short)(this.input[this.inputPos + i] & 255);
													totalCodes += counts[i];
												}
												// One extra slot holds the 0 that stops code
												// generation.
												int[] codeLengths = new int[totalCodes + 1];
												int[] codes = new int[totalCodes];
												for(i = 0; i < 16; i++)
												{
													for(int j = 1; j <= counts[i]; toRead++)
													{
														codeLengths[toRead] = i + 1;
														j++;
													}
												}
												codeLengths[toRead] = 0;
												int index = 0;
												int code = 0;
												int si = codeLengths[0];
												// Canonical code assignment: codes of equal length
												// are consecutive, and the code doubles each time
												// the length grows.
												while(codeLengths[index] != 0)
												{
													while(codeLengths[index] == si)
													{
														codes[index] = code;
														code++;
														index++;
													}
													if(codeLengths[index] != 0)
													{
														for(; codeLengths[index] != si; si++)
														{
															code <<= 1;
														}
													}
												}
												this.huffMinCode[table] = new int[16];
												this.huffMaxCode[table] = new int[16];
												this.huffValOffset[table] = new short[16];
												int p = 0;
												int l;
												for(l = 0; l < 16; l++)
												{
													if(counts[l] != 0)
													{
														this.huffValOffset[table][l] = (short)p;
														this.huffMinCode[table][l] = codes[p];
														p += counts[l] - 1;
														this.huffMaxCode[table][l] = codes[p];
														p++;
													}
													else
													{
														this.huffMaxCode[table][l] = -1;
													}
												}
												this.inputPos += 16;
												this.inputRemaining -= 16;
												segmentLength -= 16;
												this.huffValues[table] = new byte[toRead];
												for(l = 0; l < toRead; l++)
												{
													this.huffValues[table][l] = this.input[this.inputPos + l];
												}
												this.inputPos += toRead;
												this.inputRemaining -= toRead;
												segmentLength -= toRead;
												// The first 256 entries hold code lengths and the
												// next 256 hold symbols, both indexed by the top 8
												// buffered bits. Length 9 marks a prefix with no
												// code of 8 bits or fewer. For example, the 3-bit
												// code 101 fills entries 160 to 191 (32 of them).
												this.huffLookup[table] = new byte[512];
												for(l = 0; l < 256; l++)
												{
													this.huffLookup[table][l] = 9;
												}
												int n = 0;
												for(int h = 1; h <= 8; h++)
												{
													for(int m = 0; m < counts[h - 1]; m++)
													{
														int base = codes[n] << 8 - h;
														for(int o = 0; o < 1 << 8 - h; o++)
														{
															this.huffLookup[table][base | o] = (byte)h;
															this.huffLookup[table][256 + (base | o)] = this.huffValues[table][n];
														}
														n++;
													}
												}
											}
											result = 0;
										}
									}
									break;
								// EOI. State 6 makes this and every later call return 0.
								case 217:
									this.inputPos += 2;
									this.inputRemaining -= 2;
									this.state = 6;
									break;
								// SOS. The whole header must be present. After the per-component
								// selectors, the rest of the segment is skipped.
								case 218:
									if(this.inputRemaining < 4)
									{
										return this.inputRemaining;
									}
									this.segmentRemaining = (this.input[this.inputPos + 2] & 255) << 8 | this.input[this.inputPos + 3] & 255;
									if(this.inputRemaining < 2 + this.segmentRemaining)
									{
										return this.inputRemaining;
									}
									this.scanComponents = this.input[this.inputPos + 4] & 255;
									this.inputPos += 5;
									this.inputRemaining -= 5;
									this.segmentRemaining -= 3;
									for(int i = 0; i < this.scanComponents; i++)
									{
										int id = this.input[this.inputPos] & 255;
										// Falls back to the scan's own position when the id
										// matches no frame component.
										this.scanComponentIndex[i] = i;
										for(int j = 0; j < this.componentCount; j++)
										{
											if(id == this.componentIds[j])
											{
												this.scanComponentIndex[i] = j;
												j = this.componentCount;
											}
										}
										int selectors = this.input[this.inputPos + 1] & 255;
										this.huffmanTables[this.scanComponentIndex[i] << 1] = selectors >> 4;
										this.huffmanTables[(this.scanComponentIndex[i] << 1) + 1] = 4 + (selectors & 15);
										this.inputPos += 2;
										this.inputRemaining -= 2;
										this.segmentRemaining -= 2;
									}
									this.resetState();
									this.scanIndex = 0;
									this.mcuBlock = 0;
									this.mcuCount = 0;
									this.mcuRows = 0;
									this.startScan();
									this.inputPos += this.segmentRemaining;
									this.inputRemaining -= this.segmentRemaining;
									this.state = 4;
									break;
								// DQT. As with DHT, an incomplete segment is left unconsumed.
								case 219:
									if(this.inputRemaining < 4)
									{
										result = -2;
									}
									else
									{
										int segmentLength = (this.input[this.inputPos + 2] & 255) << 8 | this.input[this.inputPos + 3] & 255;
										if(this.inputRemaining < segmentLength + 2)
										{
											result = -2;
										}
										else
										{
											this.inputPos += 4;
											this.inputRemaining -= 4;
											segmentLength -= 2;
											while(segmentLength > 0)
											{
												// 1 if the high nibble (precision) is nonzero, else
												// 0. For example, 0x10 gives 1.
												int precision = ((this.input[this.inputPos] & 240) | -(this.input[this.inputPos] & 240)) >>> 31;
												int table = this.input[this.inputPos] & 15;
												this.inputPos++;
												this.inputRemaining--;
												segmentLength--;
												this.quantTables[table] = new int[64];
												if(precision == 0)
												{
													for(int i = 0; i < 64; i++)
													{
														// The table is stored in natural order, indexed
														// through the zigzag table. Each entry is
														// pre-multiplied by quantScales for the IDCT.
														int zi = zigzagOrder[i];
														this.quantTables[table][i] = this.input[this.inputPos + zi] & 255;
														this.quantTables[table][i] = this.quantTables[table][i] * quantScales[i];
													}
													this.inputPos += 64;
													this.inputRemaining -= 64;
													segmentLength -= 64;
												}
												else
												{
													for(int i = 0; i < 64; i++)
													{
														int zi = zigzagOrder[i];
														this.quantTables[table][i] = (this.input[this.inputPos + (zi << 1)] & 255) << 8 | this.input[this.inputPos + (zi << 1) + 1] & 255;
														this.quantTables[table][i] = this.quantTables[table][i] * quantScales[i];
													}
													this.inputPos += 128;
													this.inputRemaining -= 128;
													segmentLength -= 128;
												}
											}
											result = 0;
										}
									}
									break;
								// DRI. The length minus the 4 bytes read after the marker leaves
								// any extra bytes to skip, normally none.
								case 221:
									if(this.inputRemaining < 4)
									{
										return this.inputRemaining;
									}
									if(this.inputRemaining < 6)
									{
										return this.inputRemaining;
									}
									this.skipBytes = (this.input[this.inputPos + 2] & 255) << 8 | this.input[this.inputPos + 3] & 255;
									this.restartInterval = (this.input[this.inputPos + 4] & 255) << 8 | this.input[this.inputPos + 5] & 255;
									this.mcuCount = 0;
									this.inputPos += 6;
									this.inputRemaining -= 6;
									this.skipBytes -= 4;
									break;
								// Any other segment is skipped by its length. It may span later
								// chunks.
								default:
					                if (this.inputRemaining >= 4) {
					                    this.skipBytes = (this.input[this.inputPos + 2] & 255) << 8 | this.input[this.inputPos + 3] & 255;
										this.inputPos += 4;
										this.inputRemaining -= 4;
										this.skipBytes -= 2;
									} else {
										return this.inputRemaining;
									}
									break;
							}
						}
					}
					break;
				case 3:
					// All component specs must be in this chunk.
					if(this.inputRemaining < this.componentCount * 3)
					{
						return this.inputRemaining;
					}
					for(int i = 0; i < this.componentCount; i++)
					{
						this.componentIds[i] = this.input[this.inputPos] & 255;
						int sampling = this.input[this.inputPos + 1] & 255;
						int vFactor = sampling & 15;
						int hFactor = sampling >>> 4;
						if(hFactor > this.maxHSampling)
						{
							this.maxHSampling = hFactor;
						}
						if(vFactor > this.maxVSampling)
						{
							this.maxVSampling = vFactor;
						}
						this.hSampling[i] = hFactor;
						this.vSampling[i] = vFactor;
						this.quantIndex[i] = this.input[this.inputPos + 2] & 255;
						this.inputPos += 3;
						this.inputRemaining -= 3;
						this.segmentRemaining -= 3;
					}
					if(this.segmentRemaining > 0)
					{
						this.skipBytes = this.segmentRemaining;
					}
					for(int i = 0; i < this.componentCount; i++)
					{
						// Component width in samples, rounded up to whole blocks. For example,
						// width 100 with h=1 and maxH=2 gives (100 + 1) / 2 = 50, so 7 blocks.
						this.blocksPerLine[i] = (this.width * this.hSampling[i] + this.maxHSampling - 1) / this.maxHSampling + 7 >> 3;
						if(this.reduceShift == 0)
						{
							// Full-size mode keeps one MCU row per component. Reduced mode keeps a
							// single MCU, which is converted and subsampled as soon as it
							// completes.
							this.componentData[i] = new byte[64 * this.blocksPerLine[i] * this.vSampling[i]];
						}
						else
						{
							this.componentData[i] = new byte[64 * this.vSampling[i] * this.hSampling[i]];
						}
					}
					this.mcuRows = 0;
					if(this.componentCount > 1)
					{
						// Rounds up to whole MCUs. For example, width 100 with maxH=2 gives 16 * 7
						// = 112.
						this.paddedWidth = (this.maxHSampling << 3) * ((this.width + 8 * this.maxHSampling - 1) / (this.maxHSampling << 3));
						this.paddedHeight = (this.maxVSampling << 3) * ((this.height + 8 * this.maxVSampling - 1) / (this.maxVSampling << 3));
					}
					this.state = 2;
					break;
				case 4:
					short[] block = new short[64];
					if(this.reduceShift != 0 && this.reducedPixels == null)
					{
						this.reducedPixels = new int[(this.maxVSampling * this.maxHSampling) << 6];
					}
					do
					{
						int i = this.scanComponentIndex[this.scanIndex];
						for(int k = 0; k < 64; k++)
						{
							block[k] = 0;
						}
						// Input position and bit state are restored when the block cannot be completed
						int savedRemaining = this.inputRemaining;
						int saveBits = this.bitBuffer;
						int saveCount = this.bitCount;
						int status;
						int bits;
						int symbol;
						// A partial block is never kept. If the input runs out anywhere inside the
						// block, position, bit buffer and bit count go back to the values saved
						// above. The DC predictor is written only after the whole block decodes,
						// so a retry with more input gives the same result.
						decodeBlock:
						{
							if((symbol = this.decodeHuffman(this.huffmanTables[i << 1])) < 0)
							{
								// Moves back by exactly the bytes consumed since the block began.
								// Those bytes are then counted again in inputRemaining, which is
								// what the caller gets back as unconsumed.
								this.inputPos -= savedRemaining - this.inputRemaining;
								this.inputRemaining = savedRemaining;
								this.bitBuffer = saveBits;
								this.bitCount = saveCount;
								status = symbol;
								break decodeBlock;
							}
							if((bits = this.readBits(symbol)) < 0)
							{
								this.inputPos -= savedRemaining - this.inputRemaining;
								this.inputRemaining = savedRemaining;
								this.bitBuffer = saveBits;
								this.bitCount = saveCount;
								status = bits;
								break decodeBlock;
							}
							block[0] = (short)(extendSign(symbol, bits) + this.dcPredictors[i]);
							int k = 1;
							while(k < 64)
							{
								if((symbol = this.decodeHuffman(this.huffmanTables[(i << 1) + 1])) < 0)
								{
									this.inputPos -= savedRemaining - this.inputRemaining;
									this.inputRemaining = savedRemaining;
									this.bitBuffer = saveBits;
									this.bitCount = saveCount;
									status = symbol;
									break decodeBlock;
								}
								// Symbol 0x00 ends the block early. 0xF0 with no data bits skips
								// 16 zeros, because 15 is added and then one more below. A run
								// past the end is clamped to the last coefficient.
								int skipZeros = symbol >> 4;
								int dataLength = symbol & 15;
								if(dataLength != 0)
								{
									if((bits = this.readBits(dataLength)) < 0)
									{
										this.inputPos -= savedRemaining - this.inputRemaining;
										this.inputRemaining = savedRemaining;
										this.bitBuffer = saveBits;
										this.bitCount = saveCount;
										status = bits;
										break decodeBlock;
									}
									if((k += skipZeros) >= 64)
									{
										k = 63;
									}
									block[k] = (short)extendSign(dataLength, bits);
								}
								else
								{
									if(skipZeros != 15)
									{
										break;
									}
									k += skipZeros;
								}
								k++;
							}
							this.dcPredictors[i] = block[0];
							status = 0;
						}
						if(status != 0)
						{
							result = status;
							continue mainloop;
						}
						// Maps the component's running block count to a position in the MCU row.
						// For h=2, v=2, counter 6 gives MCU 1, block 2 within the MCU, column 2 *
						// 1 + 0 = 2, and block row 1.
						int mcuIndex = this.blockCounters[i] / (this.vSampling[i] * this.hSampling[i]);
						int blockInMcu = this.blockCounters[i] % (this.vSampling[i] * this.hSampling[i]);
						int blockColumn = this.hSampling[i] * mcuIndex + blockInMcu % this.hSampling[i];
						// Blocks beyond the component's width are decoded but not stored. This
						// keeps writes inside componentData.
						if(blockColumn < this.blocksPerLine[i])
						{
							if(this.reduceShift == 0)
							{
								// Equals blockColumn * 8 + blockRow * 8 * stride. The stride is
								// blocksPerLine * 8 samples.
								int outOffset = blockColumn + (blockInMcu / this.hSampling[i] * this.blocksPerLine[i] << 3) << 3;
								this.idctBlock(i , block , this.componentData[i] , outOffset , this.blocksPerLine[i] << 3);
							}
							else
							{
								int outOffset = blockInMcu / this.hSampling[i] * (this.hSampling[i] << 6) + (blockInMcu % this.hSampling[i] << 3);
								this.idctBlock(i , block , this.componentData[i] , outOffset , this.hSampling[i] << 3);
							}
						}
						this.blockCounters[i]++;
						this.blocksLeft--;
						// In reduced mode each finished MCU is converted at once. Its pixels are
						// then copied into pixels, taking every (1 << reduceShift)th pixel and
						// row.
						if(this.blocksLeft % this.blocksPerMcu == 0 && this.reduceShift != 0)
						{
							this.emitRow(true);
							int px = this.pendingPos % this.width;
							int py = this.pendingPos / this.width;
							px >>= this.reduceShift;
							py >>= this.reduceShift;
							int idx = py * this.scaledWidth + px;
							int src = 0;
							// For example, with maxV=2 and reduceShift=1, 16 source rows give 8
							// output rows. Rows past scaledHeight are dropped at the bottom edge.
							for(int y = 0; y < this.maxVSampling << 3 >> this.reduceShift && y + py < this.scaledHeight; y++)
							{
								for(int x = 0; x < this.lineWidth >> this.reduceShift; x++)
								{
									this.pixels[idx + x] = this.reducedPixels[src + (x << this.reduceShift)];
								}
								idx += this.scaledWidth;
								src += this.maxHSampling << 3 << this.reduceShift;
							}
							// -1 lets emitRow record the position of the next MCU from its first
							// row.
							this.pendingPos = -1;
						}
						if(this.blocksLeft == 0)
						{
							if(this.reduceShift == 0)
							{
								this.emitRow(false);
							}
							this.mcuRows++;
							// The scan ends after enough MCU rows to cover the (padded) height.
							// Then the marker search resumes for the next segment.
							if(this.scanComponents > 1 && this.mcuRows >= this.paddedHeight / (8 * this.maxVSampling) || this.scanComponents == 1 && this.mcuRows >= (this.vSampling[i] * this.height + this.maxVSampling - 1) / this.maxVSampling + 7 >> 3)
							{
								this.state = 2;
								result = 0;
								continue mainloop;
							}
							this.startScan();
						}
						this.mcuBlock++;
						// A one-component scan is not interleaved, so every block is its own MCU.
						if(this.mcuBlock >= this.vSampling[i] * this.hSampling[i] || this.scanComponents == 1)
						{
							this.mcuBlock = 0;
							this.scanIndex++;
							if(this.scanIndex >= this.scanComponents)
							{
								this.scanIndex = 0;
								this.mcuCount++;
							}
						}
					}
					while(this.mcuCount != this.restartInterval || this.restartInterval <= 0);
					this.mcuCount = 0;
					// Each restart interval starts with zero DC predictors and an empty bit
					// buffer. Only markers 0xD0 to 0xD7 (RST0 to RST7) return to scan decoding.
					this.resetState();
					this.state = 5;
					result = 0;
					break;
				case 5:
					while(this.state == 5)
					{
						if(this.inputRemaining < 2)
						{
							return this.inputRemaining;
						}
						// 0xFF followed by 0x00 is stuffed data, and it is skipped along with
						// other scan bytes.
						if((this.input[this.inputPos] & 255) == 255 && this.input[this.inputPos + 1] != 0)
						{
							if((this.input[this.inputPos + 1] & 255) >= 208 && (this.input[this.inputPos + 1] & 255) <= 215)
							{
								this.state = 4;
								this.inputPos += 2;
								this.inputRemaining -= 2;
							}
							else
							{
								this.state = 2;
							}
							break;
						}
						this.inputPos++;
						this.inputRemaining--;
					}
					break;
				case 6:
					return 0;
			}
		}
		if(result == -2)
		{
			return this.inputRemaining;
		}
		return result;
	}
	
  /**
   * Reads the specified number of bits from the bit buffer.
   * @param count : number of bits to read.
   * @return Resulting bits, or -2 for insufficient data.
   */
	private int readBits(int count)
	{
		int result;
		if(count == 0)
		{
			result = 0;
		}
		else
		{
			if(this.bitCount < count)
			{
				this.fillBitBuffer();
				if(this.bitCount < count)
				{
					return -2;
				}
			}
			// Takes the top count bits. count is in the range 1 to 16 here, so the shift stays
			// within 0 to 31.
			result = this.bitBuffer >>> 32 - count;
			this.bitBuffer <<= count;
			this.bitCount -= count;
		}
		return result;
	}
	
  /**
   * Converts one MCU row of YCbCr component data into RGB pixels.
   * Only three-component images sampled 2:1:1 horizontally, and one-component (grey) images, are converted.
   * @param reduced : true to write into the reduced-pixel buffer for downscaled output.
   */
  private void emitRow(boolean reduced) {
    int mcuRowCount = (this.maxVSampling << 3);
    int rowStartY = mcuRowCount * this.mcuRows;
    int[] srcRow = new int[3];
    int[] srcRowStep = new int[3];
    int[] srcCol = new int[3];
    int[] srcColStep = new int[3];

    if (this.componentCount == 3) {
      srcRow[0] = 0;
      // Source row step in 11-bit fixed point. For v=1 and maxV=2 the step is 1024, so each chroma
      // row serves two output rows.
      srcRowStep[0] = ((this.vSampling[0]) << 11) / this.maxVSampling;
      srcColStep[0] = ((this.hSampling[0]) << 11) / this.maxHSampling;
      srcRow[1] = 0;
      srcRowStep[1] = ((this.vSampling[1]) << 11) / this.maxVSampling;
      srcColStep[1] = ((this.hSampling[1]) << 11) / this.maxHSampling;
      srcRow[2] = 0;
      srcRowStep[2] = ((this.vSampling[2]) << 11) / this.maxVSampling;
      srcColStep[2] = ((this.hSampling[2]) << 11) / this.maxHSampling;
    }

    if (!reduced) {
      this.lineWidth = this.width;
    } else {
      // The last MCU of a row covers only the remainder of the width. For example, 100 % 16 = 4,
      // and 0 means the MCU is full.
      this.lineWidth = this.blocksLeft == 0 ? (this.width % (this.maxHSampling << 3)) : (this.maxHSampling << 3);
      if (this.lineWidth == 0) {
        this.lineWidth = (this.maxHSampling << 3);
      }
    }

    int[] target = reduced ? this.reducedPixels : this.pixels;

    for (int rowNum = 0; rowNum < mcuRowCount; rowNum++) {
      if (rowStartY + rowNum < this.height && this.componentCount == 3) {
        int rowOffset = (rowStartY + rowNum) * this.width;

        if (reduced) {
          int pendingOffset = rowOffset + (((this.blocksPerLine[0] + 1 & ~1) << 3) - ((this.blocksLeft / this.blocksPerMcu + 1) * this.maxHSampling << 3));
          if (this.pendingPos == -1) {
            this.pendingPos = pendingOffset;
          }
          rowOffset = rowNum * this.maxHSampling << 3;
        }

        int srcOffsetY = (srcRow[0] >> 11) * (reduced ? (this.hSampling[0] << 3) : (this.blocksPerLine[0] << 3));
        srcRow[0] += srcRowStep[0];
        srcCol[0] = 0;
        int srcOffsetCb = (srcRow[1] >> 11) * (reduced ? (this.hSampling[1] << 3) : (this.blocksPerLine[1] << 3));
        srcRow[1] += srcRowStep[1];
        srcCol[1] = 0;
        int srcOffsetCr = (srcRow[2] >> 11) * (reduced ? (this.hSampling[2] << 3) : (this.blocksPerLine[2] << 3));
        srcRow[2] += srcRowStep[2];
        srcCol[2] = 0;

        // Luma pairs share one chroma sample, so the colour terms are computed once per two
        // pixels.
        if (this.hSampling[0] == 2 && this.hSampling[1] == 1 && this.hSampling[2] == 1) {
          for (int startX = 0; startX < this.lineWidth >> 1; startX++) {
            int yVal0 = this.componentData[0][srcOffsetY + (startX << 1)] & 255;
            int cb = this.componentData[1][srcOffsetCb + startX] & 255;
            int cr = this.componentData[2][srcOffsetCr + startX] & 255;

            short partialCr = JpegDecoder.crRedTable[cr];
            short partialCb = JpegDecoder.cbBlueTable[cb];
            cb -= 128;
            cr -= 128;
            // 11-bit fixed point. Adding 1024 before the shift rounds to nearest.
            int partialG = 705 * cb + 1463 * cr + 1024 >> 11;

            short red0 = JpegDecoder.clampTable[yVal0 + partialCr + 256];
            short green0 = JpegDecoder.clampTable[yVal0 - partialG + 256];
            short blue0 = JpegDecoder.clampTable[yVal0 + partialCb + 256];
            target[rowOffset++] = red0 << 16 | green0 << 8 | blue0;

            int yVal1 = this.componentData[0][srcOffsetY + (startX << 1) + 1] & 255;
            short red1 = JpegDecoder.clampTable[yVal1 + partialCr + 256];
            short green1 = JpegDecoder.clampTable[yVal1 - partialG + 256];
            short blue1 = JpegDecoder.clampTable[yVal1 + partialCb + 256];
            target[rowOffset++] = red1 << 16 | green1 << 8 | blue1;
          }

          // An odd width leaves one last pixel that the pair loop does not write.
          if ((this.width & 1) != 0 && this.blocksLeft == 0) {
            int xPos = reduced ? (8 * this.maxHSampling) : this.width;
            int yVal = this.componentData[0][srcOffsetY + xPos - 1] & 255;
            int cb = this.componentData[1][srcOffsetCb + (xPos - 1 >> 1)] & 255;
            int cr = this.componentData[2][srcOffsetCr + (xPos - 1 >> 1)] & 255;
            short blue = JpegDecoder.clampTable[yVal + JpegDecoder.cbBlueTable[cb] + 256];
            cb -= 128;
            cr -= 128;
            short green = JpegDecoder.clampTable[yVal - (705 * cb + 1463 * cr + 1024 >> 11) + 256];
            // cr was already reduced by 128, so it is shifted back to index the table.
            target[rowOffset] = JpegDecoder.clampTable[yVal + JpegDecoder.crRedTable[cr + 128] + 256] << 16 | green << 8 | blue;
          }
        }
      } else if (rowStartY + rowNum < this.height && this.componentCount == 1) {
        // one component: its level is the grey of the pixel
        int rowOffset = (rowStartY + rowNum) * this.width;
        if (reduced) {
          if (this.pendingPos == -1) {
            this.pendingPos = rowOffset + (this.blocksPerLine[0] - this.blocksLeft - 1 << 3);
          }
          rowOffset = rowNum << 3;
        }
        int srcOffset = rowNum * (reduced ? 8 : this.blocksPerLine[0] << 3);
        for (int x = 0; x < this.lineWidth; x++) {
          int grey = this.componentData[0][srcOffset + x] & 255;
          target[rowOffset + x] = grey << 16 | grey << 8 | grey;
        }
      }
    }
  }

	
  /**
   * Extends a size-bit value to its signed representation based on the high bit.
   * @param size : bit size of the value.
   * @param value : the raw bit value.
   * @return Sign-extended integer.
   */
	private static int extendSign(int size, int value)
	{
		// Maps JPEG magnitude bits to a signed value. For size 3, value 2 becomes 2 - 8 + 1 = -5,
		// and value 5 stays 5.
		return value < 1 << size - 1 ? value + ((-1) << size) + 1 : value;
	}
	
	
  /**
   * Fixed-point multiplication for IDCT calculations.
   * Shifts the first operand right by 8 bits before multiplying.
   * @param value : first operand.
   * @param factor : second operand.
   * @return Result of (value &gt;&gt; 8) * factor.
   */
	private static int fixedMul(int value, int factor)
	{
		return (value >> 8) * factor;
	}
	
	
  /**
   * Loads the static lookup tables from resource 1.
   * Includes: clamp table (768), crRedTable, cbBlueTable (256 each), zigzagOrder, quantScales (64 each).
   * Uses delta-encoded shorts: each entry is the cumulative sum.
   * No-ops if clampTable is already loaded.
   */
  private static synchronized void loadTables() {
    // Tables are shared by all instances and loaded once under the class lock. After
    // staticSuperCleaningRoutine clears them, the next constructor loads them again.
    if (JpegDecoder.clampTable != null) {
      return;
    }

    DataInputStream stream = null;

    try {
      stream = ResourceReader.openStream(1);

      JpegDecoder.clampTable = new short[768];
      JpegDecoder.crRedTable = new short[256];
      JpegDecoder.cbBlueTable = new short[256];
      JpegDecoder.zigzagOrder = new int[64];
      JpegDecoder.quantScales = new int[64];

      int value;
      // clampTable
      value = 0;
      for (int i = 0; i < 768; i++) {
        // Each entry is the running sum of the stored deltas, truncated to 16 bits at every step.
        value = (short)(value + stream.readShort());
        JpegDecoder.clampTable[i] = (short)value;
      }

      // crRedTable
      value = 0;
      for (int i = 0; i < 256; i++) {
        value = (short)(value + stream.readShort());
        JpegDecoder.crRedTable[i] = (short)value;
      }

      // cbBlueTable
      value = 0;
      for (int i = 0; i < 256; i++) {
        value = (short)(value + stream.readShort());
        JpegDecoder.cbBlueTable[i] = (short)value;
      }

      // zigzagOrder
      value = 0;
      for (int i = 0; i < 64; i++) {
        value = (short)(value + stream.readShort());
        JpegDecoder.zigzagOrder[i] = value;
      }

      // quantScales
      value = 0;
      for (int i = 0; i < 64; i++) {
        value = (short)(value + stream.readShort());
        JpegDecoder.quantScales[i] = value;
      }
    } catch (Throwable e) {
      ResourceReader.close(stream);
      return;
    }

    ResourceReader.close(stream);
  }

	
	/** MCU restart interval. */
	public  int    restartInterval;
	/** MCU counter within the current restart cycle. */
	public  int    mcuCount;
	/** Image width rounded up to a whole number of MCUs. */
	private int    paddedWidth;
	/** Number of padded pixel rows (multiples of MCU height). */
	public  int    paddedHeight;
	/** Current input data buffer. */
	public  byte[] input;
	/** Current read position in the input buffer. */
	public  int    inputPos;
	/** Remaining bytes in the input buffer. */
	public  int    inputRemaining;
	/** Number of input bytes still to skip (rest of an ignored segment). */
	private int    skipBytes;
	/** Bytes remaining in the current segment. */
	private int    segmentRemaining;
	
	/** Current decoder state. */
	public  int    state;
	
	/** Number of color components in the frame (1 = grayscale, 3 = color). */
	private int componentCount;
	
	/** Frame component IDs from the header. */
	private int[]  componentIds = new int[3];
	/** Horizontal sampling factors per component. */
	public  int[]  hSampling    = new int[3];
	/** Vertical sampling factors per component. */
	public  int[]  vSampling    = new int[3];
	/** Maximum horizontal sampling factor. */
	public  int    maxHSampling;
	/** Maximum vertical sampling factor. */
	public  int    maxVSampling;
	
	/** Number of 8x8 blocks per line for each component. */
	public  int[]  blocksPerLine      = new int[3];
	/** Component indices used in the current scan. */
	public  int[]  scanComponentIndex = new int[3];
	/** Number of components in the current scan. */
	public  int    scanComponents;
	
	/** Index of the current component being decoded in the scan. */
	public  int    scanIndex;
	/** Index of the current block within the component's part of the MCU. */
	public  int    mcuBlock;
	/** Blocks left to decode in the current MCU row. */
	public  int    blocksLeft;
	/** Number of blocks in one MCU. */
	public  int    blocksPerMcu;
	/** Number of MCU rows decoded so far. */
	public  int    mcuRows;
	/** Number of 8x8 blocks decoded in the current MCU row for each component. */
	public  int[]  blockCounters = new int[3];
	
	/** DC and AC Huffman table indices per component (two slots each). */
	public  int[]     huffmanTables;
	/** Maximum Huffman code value per table per code length (16 code lengths). */
	public  int[][]   huffMaxCode;
	/** Smallest Huffman code per table per code length. */
	public  int[][]   huffMinCode;
	/** Offset into huffValues array per table per code length. */
	public  short[][] huffValOffset;
	/** Huffman value symbols per table. */
	public  byte[][]  huffValues;
	/** Fast Huffman lookup tables (8-bit prefix). */
	public  byte[][]  huffLookup;
	
	/** Bit buffer for entropy decoding. */
	public  int bitBuffer;
	/** Number of valid bits in the bit buffer. */
	public  int bitCount;
	
	/** Decoded sample data, one buffer per color component. */
	public  byte[][] componentData;
	
	/** Previous DC coefficient per component (for differential coding). */
	public  short[] dcPredictors;
	
	/** Quantization table index per component. */
	private int[]  quantIndex;
	/** Dequantization tables loaded from the JPEG file. */
	public  int[][] quantTables;
	
  /**
   * Fills the bit buffer from the input stream, handling JPEG byte stuffing.
   * 0xFF 0x00 is unstuffed to 0xFF; 0xFF followed by other bytes signals a marker and stops filling.
   *
   * @see JpegDecoder#readBits(int)
   * @see JpegDecoder#decodeHuffman(int)
   */
  private void fillBitBuffer() {
    // Stops above 24 bits so the next byte still fits in the 32-bit buffer. Bits are kept
    // left-aligned, and the oldest bit is bit 31.
    while (this.bitCount <= 24 && this.inputRemaining > 0) {
      int b = this.input[this.inputPos] & 255;
      if (b == 255) {
        // A marker, or a 0xFF with no following byte, is left unread. It is found again by state 5
        // or by the next call.
        if (this.inputRemaining < 2 || this.input[this.inputPos + 1] != 0) {
          return;
        }
        this.inputPos++;
        this.inputRemaining--;
      }
      this.inputPos++;
      this.inputRemaining--;
      this.bitBuffer |= b << 24 - this.bitCount;
      this.bitCount += 8;
    }
  }

	
  /**
   * Dequantizes a block of coefficients, applies the inverse DCT and writes 8x8 samples.
   * @param component : component index.
   * @param coefficients : coefficients in zigzag order.
   * @param output : destination sample buffer.
   * @param offset : position of the first output sample.
   * @param stride : distance between output rows.
   */
	private void idctBlock(int component, short[] coefficients, byte[] output, int offset, int stride)
	{
		int[] block = new int[64];
		int i = 0;
		while(i < 8)
		{
			// When a column has no AC terms after row 0, its dequantized DC value is copied down
			// the column and the butterfly is skipped.
			if(coefficients[zigzagOrder[i + 8]] != 0 || coefficients[zigzagOrder[i + 16]] != 0 || coefficients[zigzagOrder[i + 24]] != 0 || coefficients[zigzagOrder[i + 32]] != 0 || coefficients[zigzagOrder[i + 40]] != 0 || coefficients[zigzagOrder[i + 48]] != 0 || coefficients[zigzagOrder[i + 56]] != 0)
			{
				block[i] = coefficients[zigzagOrder[i]] * this.quantTables[this.quantIndex[component]][i];
				block[i + 8] = coefficients[zigzagOrder[i + 8]] * this.quantTables[this.quantIndex[component]][i + 8];
				block[i + 16] = coefficients[zigzagOrder[i + 16]] * this.quantTables[this.quantIndex[component]][i + 16];
				block[i + 24] = coefficients[zigzagOrder[i + 24]] * this.quantTables[this.quantIndex[component]][i + 24];
				block[i + 32] = coefficients[zigzagOrder[i + 32]] * this.quantTables[this.quantIndex[component]][i + 32];
				block[i + 40] = coefficients[zigzagOrder[i + 40]] * this.quantTables[this.quantIndex[component]][i + 40];
				block[i + 48] = coefficients[zigzagOrder[i + 48]] * this.quantTables[this.quantIndex[component]][i + 48];
				block[i + 56] = coefficients[zigzagOrder[i + 56]] * this.quantTables[this.quantIndex[component]][i + 56];
				int in0 = block[i];
				int in4 = block[i + 32];
				int diff26 = block[i + 16] - block[i + 48];
				int sum26 = block[i + 16] + block[i + 48];
				int diff04 = in0 - in4;
				int rot26 = fixedMul(diff26 , 362) - sum26;
				int even1 = diff04 - rot26;
				int even2 = diff04 + rot26;
				int sum04 = in0 + in4;
				int even3 = sum04 - sum26;
				int even0 = sum04 + sum26;
				int diff53 = block[i + 40] - block[i + 24];
				int sum17 = block[i + 8] + block[i + 56];
				int sum35 = block[i + 24] + block[i + 40];
				int odd0 = sum17 + sum35;
				int rot17 = fixedMul(sum17 - sum35 , 362);
				int diff17 = block[i + 8] - block[i + 56];
				int z5 = fixedMul(diff53 + diff17 , 196);
				int tmp10 = fixedMul(-diff53 , 277) - z5;
				int odd1 = fixedMul(diff17 , 669) - z5 - odd0;
				int odd2 = odd1 - rot17;
				int odd3 = tmp10 - odd2;
				block[i] = even0 + odd0;
				block[i + 8] = even2 + odd1;
				block[i + 16] = even1 - odd2;
				block[i + 24] = even3 - odd3;
				block[i + 32] = even3 + odd3;
				block[i + 40] = even1 + odd2;
				block[i + 48] = even2 - odd1;
				block[i + 56] = even0 - odd0;
			}
			else
			{
				// Coefficients are held in zigzag order and read back at natural position i.
				int dc = coefficients[zigzagOrder[i]] * this.quantTables[this.quantIndex[component]][i];
				block[i] = dc;
				block[i + 8] = dc;
				block[i + 16] = dc;
				block[i + 24] = dc;
				block[i + 32] = dc;
				block[i + 40] = dc;
				block[i + 48] = dc;
				block[i + 56] = dc;
			}
			i++;
		}
		for(i = 0; i < 64; i += 8)
		{
			if(block[i + 1] == 0 && block[i + 2] == 0 && block[i + 3] == 0 && block[i + 4] == 0 && block[i + 5] == 0 && block[i + 6] == 0 && block[i + 7] == 0)
			{
				// Rounds off 11 fractional bits, adds the level shift of 128, and offsets by 256
				// into the clamp table.
				byte value = (byte)clampTable[(block[i] + 1024 >> 11) + 128 + 256];
				output[offset] = value;
				output[offset + 1] = value;
				output[offset + 2] = value;
				output[offset + 3] = value;
				output[offset + 4] = value;
				output[offset + 5] = value;
				output[offset + 6] = value;
				output[offset + 7] = value;
			}
			else
			{
				int in0 = block[i];
				int in4 = block[i + 4];
				int diff26 = block[i + 2] - block[i + 6];
				int sum26 = block[i + 2] + block[i + 6];
				int diff04 = in0 - in4;
				int rot26 = fixedMul(diff26 , 362) - sum26;
				int even1 = diff04 - rot26;
				int even2 = diff04 + rot26;
				int sum04 = in0 + in4;
				int even3 = sum04 - sum26;
				int even0 = sum04 + sum26;
				int diff53 = block[i + 5] - block[i + 3];
				int sum17 = block[i + 1] + block[i + 7];
				int sum35 = block[i + 3] + block[i + 5];
				int odd0 = sum17 + sum35;
				int rot17 = fixedMul(sum17 - sum35 , 362);
				int diff17 = block[i + 1] - block[i + 7];
				int z5 = fixedMul(diff53 + diff17 , 196);
				int tmp10 = fixedMul(-diff53 , 277) - z5;
				int odd1 = fixedMul(diff17 , 669) - z5 - odd0;
				int odd2 = odd1 - rot17;
				int odd3 = tmp10 - odd2;
				output[offset] = (byte)clampTable[(even0 + odd0 + 1024 >> 11) + 128 + 256];
				output[offset + 1] = (byte)clampTable[(even2 + odd1 + 1024 >> 11) + 128 + 256];
				output[offset + 2] = (byte)clampTable[(even1 - odd2 + 1024 >> 11) + 128 + 256];
				output[offset + 3] = (byte)clampTable[(even3 - odd3 + 1024 >> 11) + 128 + 256];
				output[offset + 4] = (byte)clampTable[(even3 + odd3 + 1024 >> 11) + 128 + 256];
				output[offset + 5] = (byte)clampTable[(even1 + odd2 + 1024 >> 11) + 128 + 256];
				output[offset + 6] = (byte)clampTable[(even2 - odd1 + 1024 >> 11) + 128 + 256];
				output[offset + 7] = (byte)clampTable[(even0 - odd0 + 1024 >> 11) + 128 + 256];
			}
			offset += stride;
		}
	}
	
	
  /**
   * Resets decoder state: zeros DC predictors and clears the bit buffer.
   */
	private void resetState()
	{
		for(int i = 0; i < 3; i++)
		{
			this.dcPredictors[i] = 0;
		}
		this.bitBuffer = 0;
		this.bitCount = 0;
	}
	
	
  /**
   * Resets the block counters of the scan components and computes the number of blocks in the next MCU row.
   */
	private void startScan()
	{
		if(this.scanComponents == 1)
		{
			int i = this.scanComponentIndex[this.scanIndex];
			this.blocksLeft = (this.hSampling[i] * this.width + this.maxHSampling - 1) / this.maxHSampling + 7 >> 3;
			this.blocksPerMcu = this.vSampling[i] * this.hSampling[i];
			this.blockCounters[this.scanComponentIndex[this.scanIndex]] = 0;
		}
		else
		{
			this.blocksLeft = 0;
			for(int i = 0; i < this.scanComponents; i++)
			{
				this.blocksLeft += this.vSampling[this.scanComponentIndex[i]] * this.hSampling[this.scanComponentIndex[i]];
				this.blockCounters[this.scanComponentIndex[i]] = 0;
			}
			this.blocksPerMcu = this.blocksLeft;
			// Blocks in one MCU row. For example, 4+1+1 = 6 per MCU times 112 / 16 = 7 MCUs gives
			// 42.
			this.blocksLeft *= this.paddedWidth / (8 * this.maxHSampling);
		}
	}
	
	
  /**
   * Decodes a single Huffman symbol using the fast lookup table.
   * Falls back to bit-by-bit decoding for codes longer than 8 bits.
   * @param table : Huffman table index.
   * @return Decoded symbol value, or -2 for insufficient data.
   *
   * @see JpegDecoder#decodeHuffmanSlow(int, int)
   */
	private int decodeHuffman(int table)
	{
		int result;
		if(this.bitCount < 8)
		{
			this.fillBitBuffer();
			if(this.bitCount < 8)
			{
				// With fewer than 8 bits left, which only happens near a marker or the end of the
				// chunk, the lookup table cannot be used. Decoding goes bit by bit from length 1.
				return this.decodeHuffmanSlow(table, 1);
			}
		}
    int peek = this.bitBuffer >>> 24;
		int length;
		if((length = this.huffLookup[table][peek]) <= 8)
		{
			this.bitBuffer <<= length;
			this.bitCount -= length;
			// Symbols sit in the upper half and are read as unsigned bytes.
			result = this.huffLookup[table][256 + peek] & 255;
		}
		else
		{
			result = this.decodeHuffmanSlow(table, 9);
		}
		return result;
	}
	
	
  /**
   * Decodes a Huffman symbol bit by bit.
   * @param table : Huffman table index.
   * @param startLength : code length to start with (1 or 9).
   * @return Decoded symbol value, or -2 for insufficient data.
   */
	private int decodeHuffmanSlow(int table, int startLength)
	{
		// A start length of 9 follows a fast lookup that found no short code.
		int size = startLength - 1;
		int code;
		if((code = this.readBits(startLength)) < 0)
		{
			return code;
		}
		// huffMaxCode is -1 for lengths with no codes, so any code value forces one more bit. size
		// is the code length minus one.
		while(size < 16 && code > this.huffMaxCode[table][size])
		{
			size++;
			int bit;
			if((bit = this.readBits(1)) < 0)
			{
				return bit;
			}
			code = code << 1 | bit;
		}
		int j = this.huffValOffset[table][size] + (code - this.huffMinCode[table][size]);
		return this.huffValues[table][j] & 255;
	}
	
	
	public static void staticClinitSuperClone() {
		CalraRel.classLoaded("bg");
	}
	public static void staticSuperCleaningRoutine() {
		clampTable = null;
		crRedTable = null;
		cbBlueTable = null;
		zigzagOrder = null;
		quantScales = null;
	}
	
  /** Sample lookup table indexed by value + 256. */
	private static short[] clampTable;
	/** Global Cr-to-Red chrominance conversion table. */
	private static short[] crRedTable;
	/** Global Cb-to-Blue chrominance conversion table. */
	private static short[] cbBlueTable;
  /** Zigzag order table for mapping coefficient indices to block positions. */
	public  static int[]   zigzagOrder;
  /** Scaling factors used during dequantization. */
	public  static int[]   quantScales;
  /** Accumulated output pixels for reduced-scale emit rows. */
	public int[] reducedPixels;
	/** Full-size pixel position of the pending reduced block, or -1. */
	public  int  pendingPos;
	/** Scaled output width after applying reduceShift. */
	public  int  scaledWidth;
	/** Scaled output height after applying reduceShift. */
	public  int  scaledHeight;
	/** Number of pixels in the current emit row. */
	public  int  lineWidth;
}
