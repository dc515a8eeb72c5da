/*
 * Keeps a growable byte array in which only the first length bytes hold data and the rest is spare
 * capacity. Every append and insert overload funnels into insert(offset, bytes, length), which
 * grows the storage through ensureCapacity and then shifts the tail to open a gap. clear(offset,
 * count) shifts the tail left and zeroes the freed slots, while find scans the used bytes.
 */
package de.zenlarel.scdp.utils;

import de.zenlarel.tlv.HexString;

import java.util.Arrays;

public class ByteBuffer 
{
	byte[] buffer = null;
	int length = 0;
	
	public ByteBuffer()
	{
		this(16);
	}

	
	public ByteBuffer(int length)
	{
		buffer = new byte[length];
	}
	
	
	/**
	 * The given array becomes the storage itself, already full, so later changes to it show
	 * through here.
	 */
	public ByteBuffer(byte[] bytes)
	{
		buffer = bytes;
		length = bytes.length;
	}

	
	public ByteBuffer append(byte _byte)
	{
		return insert(length, _byte);
	}

	
	public ByteBuffer append(byte[] bytes)
	{
		return insert(length, bytes);
	}
	
	
	public ByteBuffer append(ByteBuffer bb)
	{
		return insert(length, bb);
	}
	
	
	void ensureCapacity(int newCapacity)
	{
		if(newCapacity > buffer.length){
			
			// Growth doubles plus two, or takes the request if larger: a 16-byte buffer needing 20
			// grows to 34; needing 40 grows to 40.
			int newSize = (buffer.length << 1) + 2;
			
			if(newCapacity > newSize){
				newSize = newCapacity;
			}
			
			byte[] newbuffer = new byte[newSize];
			
			// Only the used bytes are carried over; spare capacity starts zeroed.
			System.arraycopy(buffer, 0, newbuffer, 0, length);
			buffer = newbuffer;
		}		
	}
	
	
	public ByteBuffer insert(int offset, byte[] bytes, int length) throws IndexOutOfBoundsException
	{
		if(offset > this.length || offset < 0){			
			throw new IndexOutOfBoundsException();
		}
		
		ensureCapacity(this.length + length);
		// Moves the tail right first so the new bytes do not overwrite it; an offset equal to
		// length moves nothing, which is an append.
		System.arraycopy(buffer, offset, buffer, offset+length, this.length - offset);
		System.arraycopy(bytes, 0, buffer, offset, length);
		this.length += length;
				
		return this;
	}
	
	
	public ByteBuffer insert(int offset, byte _byte) throws IndexOutOfBoundsException
	{
		return insert(offset, new byte[]{_byte}, 1);
	}
	
	
	public ByteBuffer insert(int offset, byte[] bytes) throws IndexOutOfBoundsException
	{
		return insert(offset, bytes, bytes.length);
	}
	
	
	public ByteBuffer insert(int offset, ByteBuffer bb) throws IndexOutOfBoundsException
	{
		return insert(offset, bb.buffer, bb.length);
	}
	
	
	public int length()
	{
		return length;
	}
	
	
	public byte getByteAt(int offset) throws IndexOutOfBoundsException
	{
		if(offset < 0 || offset >= length){
			throw new IndexOutOfBoundsException();
		}
		return buffer[offset];
	}
	
	
	/**
	 * Removes count bytes: with length 10, clear(2, 3) moves bytes 5..9 to 2..6, sets length 7 and
	 * zeroes 7..9.
	 */
	public ByteBuffer clear(int offset, int count) throws IndexOutOfBoundsException
	{
		if(offset >= 0 && count >= 0 && offset+count <= length){
			System.arraycopy(buffer, offset+count, buffer, offset, this.length - (offset+count));
			length -= count;
			Arrays.fill(buffer,  length, length + count, (byte)0);
			
		}else{
			throw new IndexOutOfBoundsException();
		}
		
		return this;
	}
	
	
	/**
	 * Overwrites bytes in place without growing, so the source must fit inside the used length.
	 */
	public ByteBuffer copy(int offset, byte[] source)
	{
		if(offset < 0 || offset+source.length > length){
			throw new IndexOutOfBoundsException();
		}
		System.arraycopy(source, 0, buffer, offset, source.length);
		return this;
	}
	
	
	/**
	 * Checks each start from offset upward and returns the first full match, or -1 once the
	 * pattern would run past length.
	 */
	public static int find(byte[] source, int length, byte[] search, int offset)
	{
		int i;
		
		while(offset + search.length <= length){ 
			for(i=0; i<search.length; i++){
				if(source[offset+i] != search[i]){
					break;
				}
			}
			if(i == search.length){
				return offset;
			}
			offset++;
		}		
		return -1;
	}
	
	
	public static int find(byte[] source, byte[] search, int offset)
	{
		return find(source, source.length, search, offset);
	}

	
	public int find(byte[] search, int offset)
	{
		return find(buffer, length, search, offset);		
	}
	
	
	public byte[] getBytes()
	{
		byte[] response = new byte[length];
		
		System.arraycopy(buffer, 0, response, 0, length);
		
		return response;
	}
	
	
	public byte[] getBytes(int offset, int count)
	{
		byte[] response = new byte[count];
		
		System.arraycopy(buffer, offset, response, 0, count);
		
		return response;
	}
	
	
	public void clear()
	{
		Arrays.fill(buffer,  (byte)0);
	}
	

	public String toString()
	{
		return HexString.hexifyByteArray(buffer, ' ', length);
	}
}
