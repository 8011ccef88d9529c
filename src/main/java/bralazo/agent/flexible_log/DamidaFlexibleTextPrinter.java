/*
 * Writes each log string as one line to a text file, optionally gzip-compressed, and adds its type
 * to the XML settings. openOutputStream has to run first; until then out is null, so
 * writeOutputStream returns without writing and flush and close do nothing. Through
 * copyOutputStream several printers can hold one writer, and every write, flush and close locks on
 * that writer, so lines from the sharers do not interleave.
 */
package bralazo.agent.flexible_log;

import java.io.BufferedWriter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.zip.GZIPOutputStream;

import javassist.NotFoundException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * テキストログ出力クラス DamidaFlexibleTextPrinter
 * DamidaFlexiblePrinter<String>実装
 */
public class DamidaFlexibleTextPrinter extends DamidaFlexiblePrinter<String>{
	// バッファライター
    protected BufferedWriter out;
    
    public void setBufferdWriter(BufferedWriter out){
    	this.out = out;
    }
    
    public BufferedWriter getBufferdWriter(){
    	return out;
    }
    
    /**
     * コンストラクタ
     * @param gzip : GZIP 出力するかどうか
     */
	public DamidaFlexibleTextPrinter(boolean gzip){
		super(gzip);
	}
	
	@Override
	public DamidaFlexiblePrinter<String> clone(){
		// The copy gets only the gzip setting; its writer stays null until openOutputStream or
		// copyOutputStream sets one.
		return new DamidaFlexibleTextPrinter(gzip);
	}

	// 拡張子取得(log.zip/log)
	public String getExp(){
		if (gzip)
			return "log.zip";
		else
			return "log";
	}

	// 出力ストリーム開かれているか？
	@Override
	public boolean isOpenOutputStream(){
		if (out != null)
			return true;
		return false;
	}
	
	@Override
	public void copyOutputStream(DamidaFlexiblePrinter<String> from){
		// Both printers then hold the same writer, so closing it through either one ends output
		// for both.
		out = ((DamidaFlexibleTextPrinter)from).out;
	}
	
	@Override
	public void openOutputStream(String log_dir, String log_name) throws NotFoundException, IOException{
		FileOutputStream os = null;

		// Example: log_dir "/tmp", no log_name, gzip on, and a getLogThread() with id 12 and name
		// "main" give "/tmp/12_main.log.zip"; log_name "trace" with gzip off gives
		// "/tmp/trace.log".
		if(log_name == null){
			os = new FileOutputStream(log_dir + "/" +
					getLogThread().getId() + "_" +
					getLogThread().getName() + "." + getExp()
			);
		}else{
			os = new FileOutputStream(log_dir + "/" +
					log_name + "." + getExp()
			);
		}
		if (gzip)
			out = new BufferedWriter(new OutputStreamWriter(new GZIPOutputStream(os)));
		else
			out = new BufferedWriter(new OutputStreamWriter(os));
	}
	
	// フラッシュ実行
	@Override
	public void flushOutputStream() throws IOException{
		if (out != null){
			synchronized(out){
				out.flush();
			}
		}
	}

	@Override
	public void closeOutputStream() throws IOException{
		if (out != null){
			synchronized(out){
				out.close();
			}
		}
	}

	@Override
	public void writeOutputStream(String log) throws IOException{
		// A printer whose file could not be opened writes nothing.
		if (out == null) return;
		synchronized(out){
			out.write(log);
			// newLine ends each entry with the system line separator, inside the same lock as the
			// text.
			out.newLine();
		}
	}

	@Override
	public void parse(Node n) {
		super.parse(n);
	}

	@Override
	public Node create(Document doc) {
		Element n = (Element)super.create(doc);
		// Records "zip" or "txt" alongside whatever the superclass wrote.
		n.setAttribute("type", gzip ? "zip" : "txt");
		return n;
	}
}
