/*
 * Writes byte arrays to one buffered file per printer, optionally gzip-compressed. A printer
 * starts with no stream: clone gives a new printer with the same gzip flag and no stream,
 * openOutputStream creates the file, and copyOutputStream lets several printers share one stream.
 * Because the stream can be shared, writes, flushes and closes lock on the stream itself.
 */
package bralazo.agent.flexible_log;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.GZIPOutputStream;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class DamidaFlexibleBinaryPrinter extends DamidaFlexiblePrinter<byte[]>
{
	protected BufferedOutputStream out;

	public void setBufferedOutputStream(BufferedOutputStream out)
	{
		this.out=out;
	}

	public BufferedOutputStream getBufferedOutputStream()
	{
		return out;
	}

	public DamidaFlexibleBinaryPrinter(boolean gzip) {
		super(gzip);
	}

	public DamidaFlexiblePrinter<byte[]> clone()
	{
		return new DamidaFlexibleBinaryPrinter(gzip);
	}

	public String getExp()
	{
		if(gzip){
			return "dam.zip";
		}
		else{
			return "dam";
		}
	}

	@Override
	public boolean isOpenOutputStream()
	{
		if(out!=null){
			return true;
		}
		return false;
	}

	@Override
	public void copyOutputStream(DamidaFlexiblePrinter<byte[]> from)
	{
		this.out=((DamidaFlexibleBinaryPrinter)from).out;
	}

	@Override
	public void openOutputStream(String log_dir,String log_name)
		throws javassist.NotFoundException,java.io.IOException
	{
		FileOutputStream os=null;
		if(log_name==null)
		{
			// With no name given, thread 12 called main gets log_dir/12_main.dam, or
			// 12_main.dam.zip when compressed; subclasses change the extension through getExp.
			os=new FileOutputStream
				(log_dir+"/"+getLogThread().getId()+"_"+
				 getLogThread().getName()+"."+getExp());
		}
		else{
			os=new FileOutputStream
				(log_dir+"/"+log_name+"."+getExp());
		}
		if(gzip){
			// Closing the stream is what writes the gzip trailer, so a compressed file stays
			// incomplete until closeOutputStream runs.
			out=new BufferedOutputStream(new GZIPOutputStream(os));
		}
		else{
			out=new BufferedOutputStream(os);
		}
	}

	@Override
	public void flushOutputStream() throws IOException
	{
		if(out!=null)
		{
			synchronized(out)
			{
				out.flush();
			}
		}
	}

	@Override
	public void closeOutputStream() throws IOException
	{
		if(out!=null)
		{
			synchronized(out)
			{
				out.close();
			}
		}
	}

	@Override
    public void writeOutputStream(byte[] log) throws IOException
	{
		// A printer whose file could not be opened writes nothing.
		if(out==null) return;
		synchronized( out )
		{
			out.write(log);
		}
    }

	@Override
	public void parse(Node n)
	{
		super.parse(n);
	}

	@Override
	public Node create(Document doc)
	{
		Element n=(Element)super.create(doc);
		// The output stream's parse reads this type attribute back and turns gzip on only for zip.
		n.setAttribute("type",(gzip)?"zip":"txt");
		return n;
	}
}
