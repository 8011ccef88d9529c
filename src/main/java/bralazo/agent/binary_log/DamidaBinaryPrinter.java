/*
 * Encodes primitives and strings as raw big-endian bytes for the binary log, in files with the dat
 * extension. Each write is skipped while no file is open.
 */
package bralazo.agent.binary_log;

import bralazo.agent.flexible_log.DamidaFlexibleBinaryPrinter;
import bralazo.agent.flexible_log.DamidaFlexiblePrinter;

import java.io.IOException;

public class DamidaBinaryPrinter extends DamidaFlexibleBinaryPrinter
{
	public DamidaBinaryPrinter(boolean gzip) {
		super(gzip);
	}

	public DamidaFlexiblePrinter<byte[]> clone()
	{
		return new DamidaBinaryPrinter(gzip);
	}

	// Big-endian, 8 bytes
	public void writeOutputStream(long log) throws IOException
	{
		if(out==null) return;
		// For example, 0x0102030405060708L is written as 01 02 03 04 05 06 07 08; the sign
		// extension of >> 56 only reaches bits that write(int) discards.
		out.write
			((int)((log & 0xFF00000000000000L) >> 56));
		out.write
			((int)((log & 0x00FF000000000000L) >> 48));
		out.write
			((int)((log & 0x0000FF0000000000L) >> 40));
		out.write
			((int)((log & 0x000000FF00000000L) >> 32));
		out.write
			((int)((log & 0x00000000FF000000L) >> 24));
		out.write
			((int)((log & 0x0000000000FF0000L) >> 16));
		out.write
			((int)((log & 0x000000000000FF00L) >> 8));
		out.write
			((int)(log & 0x00000000000000FFL));
	}

	public void writeOutputStream(char log) throws IOException
	{
		if(out==null) return;
		// A char takes four bytes here, and the first two are always zero because a char holds 16
		// bits.
		out.write
			((log & 0xFF000000) >> 24);
		out.write
			((log & 0x00FF0000) >> 16);
		out.write
			((log & 0x0000FF00) >> 8);
		out.write
			(log & 0x000000FF);
	}

	public void writeOutputStream(byte log) throws IOException
	{
		if(out==null) return;
		out.write(log);
	}

	public void writeOutputStream(boolean log) throws IOException
	{
		if(out==null) return;
		out.write((log)?1:0);
	}

	public void writeOutputStream(String log) throws IOException
	{
		byte[] bs=log.getBytes();
		// The int length widens to the long overload, so a string encoding to two bytes gets the
		// eight-byte prefix 00 00 00 00 00 00 00 02 before its bytes in the platform default
		// charset.
		writeOutputStream(bs.length);
		writeOutputStream(bs);
	}

	@Override
	public void doFirst()
	{
		// The id is that of the thread creating the printer, which for the meta printer is
		// whichever thread first asked for it.
		DamidaBinaryFormat.preThread(this,Thread.currentThread().getId());
	}

	@Override
	public void doFinal()
	{
		DamidaBinaryFormat.aftThread(this);
	}

    @Override
    public String getExp()
	{
		if(gzip){
			return "dat.zip";
		}
		else{
			return "dat";
		}
	}
}
