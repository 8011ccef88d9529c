/*
 * Decides whether each kind of instrumented point is logged, using a log scope (tfPermit) plus
 * ordered lists of name patterns, one list per kind, each pattern paired with a cancel flag.
 * Checks for points inside a constructor or method go through canLgIn, checks for calls, field
 * access, casts, instanceof, handlers and creation go through canLg, and class checks go through
 * canLgInClass. In each, the scope is tested first and then the list is searched front to back, so
 * the first matching pattern decides. Patterns come from the add methods or from parse, and create
 * writes the same settings back as DOM elements that parse can read again.
 */
package bralazo.agent.flexible_log;

import java.util.LinkedList;
import java.util.ListIterator;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * ログ選択クラス
 * 下記の 2 つのレベルのログ選択を実現するクラス
 * 1. getTfPermit()にて取得されるログ選択
 * 2. 個別設定 パターンによるログ選択の設定
 */
public class DamidaFlexiblePermit implements DamidaXMLParser{
	// ログ選択種別
	public static final int LOGGING = 0;
	public static final int CANCEL = 1;
	/**
	 * Returned only by canLgInClass, when class patterns exist but none of them matches the name.
	 */
	public static final int UNMATCH = 2;
	
	// ログ範囲
	public static final int ALL = 0;
	public static final int CALLER = 1;
	public static final int CALLEE = 2;
	/**
	 * Under NOT, canLgIn and canLg always return CANCEL, and canLgInClass returns CANCEL or
	 * UNMATCH but never LOGGING.
	 */
	public static final int NOT = 3;

	/**
	 * パターンとログ選択結果のPair保持クラス
	 */
    protected class PmsPair{
    	// パターンクラス字面
    	protected String ptn;
    	// ログ選択
    	protected boolean cancel;
    	
    	/**
    	 * As in the String form, an empty pattern becomes "*", which is what a saved empty pattern
    	 * reads back as.
    	 */
    	public PmsPair(String ptn, boolean cancel){
    		this.ptn = (ptn.length() > 0 ? ptn : "*");
    		this.cancel = cancel;
    	}
    	public PmsPair(String ptn, String cancel){
    		this.ptn = (ptn.length() > 0 ? ptn : "*");
    		// Only the exact string "cancel" cancels; "ok", an empty attribute or any other value
    		// gives a logging pair, which lets create write "ok" for such pairs.
    		this.cancel = cancel.equals("cancel");
    	}
    }
    
    // ログ範囲
    protected int tfPermit = CALLEE;
    // ログ選択用名前リスト
    protected LinkedList<String> ptnInClass = new LinkedList<String>();
    /**
     * Each list is searched from the front and its first match wins, so insertion order (document
     * order after parse) sets precedence.
     */
    protected LinkedList<PmsPair> ptnInConstructor = new LinkedList<PmsPair>();
    protected LinkedList<PmsPair> ptnInMethod = new LinkedList<PmsPair>();
    protected LinkedList<PmsPair> ptnConstructorCall = new LinkedList<PmsPair>();
    protected LinkedList<PmsPair> ptnMethodCall = new LinkedList<PmsPair>();
    protected LinkedList<PmsPair> ptnFieldReader = new LinkedList<PmsPair>();
    protected LinkedList<PmsPair> ptnFieldWriter = new LinkedList<PmsPair>();
    protected LinkedList<PmsPair> ptnCast = new LinkedList<PmsPair>();
    protected LinkedList<PmsPair> ptnInstanceof = new LinkedList<PmsPair>();
    protected LinkedList<PmsPair> ptnHandler = new LinkedList<PmsPair>();
    protected LinkedList<PmsPair> ptnNewArray = new LinkedList<PmsPair>();
    protected LinkedList<PmsPair> ptnNewExpr = new LinkedList<PmsPair>();
    
    /**
     * ログ選択範囲取得
     * 全て、呼び出し元、呼び出し先、無し、のフラグ
     * @return
     */
    public int getTfPermit(){
    	return tfPermit;
    }
    
    /**
     * ログ選択範囲定義
     * 全て、呼び出し元、呼び出し先、無し、の 4 フラグ
     */
    public void setTfPermit(int tfPermit){
    	// No range check is made; the check methods compare against the four constants, and create
    	// writes any other value as "not".
    	this.tfPermit = tfPermit;
    }

    /**
     * ログ選択対象のクラス指定
     * 呼び出し先メソッドが属するクラスの名前パターン
     * @param ptn
     */
    public void addPtnInClass(String ptn){
    	// Same empty-to-"*" rule as PmsPair, so an empty class pattern matches every class.
    	ptnInClass.add(ptn.length() > 0 ? ptn : "*");
    }
    
    /**
     * ログ選択対象のコンストラクタ指定
     * 呼び出し元コンストラクタの名前
     * @param ptn
     */
    public void addPtnInConstructor(String ptn, boolean cancel){
    	ptnInConstructor.add(new PmsPair(ptn, cancel));
    }
    
    /**
     * ログ選択対象のメソッド指定
     * 呼び出し元メソッドの名前
     * @param ptn
     */
    public void addPtnInMethod(String ptn, boolean cancel){
    	ptnInMethod.add(new PmsPair(ptn, cancel));
    }
    
    /**
     * ログ選択対象のコンストラクタ呼び出し指定
     * 呼び出し先コンストラクタの名前
     * @param ptn
     */
    public void addPtnConstructorCall(String ptn, boolean cancel){
    	ptnConstructorCall.add(new PmsPair(ptn, cancel));
    }
    
    /**
     * ログ選択対象のメソッド呼び出し指定
     * 呼び出し先メソッドの名前
     * @param ptn
     */
    public void addPtnMethodCall(String ptn, boolean cancel){
    	ptnMethodCall.add(new PmsPair(ptn, cancel));
    }
    
    /**
     * ログ選択対象のフィールド読み出し指定
     * 参照先フィールドの名前
     * @param ptn
     */
    public void addPtnFieldReader(String ptn, boolean cancel){
    	ptnFieldReader.add(new PmsPair(ptn, cancel));
    }
    
    /**
     * ログ選択対象のフィールド書き込み指定
     * 参照先フィールドの名前
     * @param ptn
     */
    public void addPtnFieldWriter(String ptn, boolean cancel){
    	ptnFieldWriter.add(new PmsPair(ptn, cancel));
    }

    /**
     * ログ選択対象のキャスト式指定
     * キャストするクラスの名前
     * @param ptn
     */
    public void addPtnCast(String ptn, boolean cancel){
    	ptnCast.add(new PmsPair(ptn, cancel));
    }
    
    /**
     * ログ選択対象のinstanceof式指定
     * 比較するクラスの名前
     * @param ptn
     */
    public void addPtnInstanceof(String ptn, boolean cancel){
    	ptnInstanceof.add(new PmsPair(ptn, cancel));
    }

    /**
     * ログ選択対象の例外ハンドラ指定
     * ハンドルする例外クラスの名前
     * @param ptn
     */
    public void addPtnHandler(String ptn, boolean cancel){
    	ptnHandler.add(new PmsPair(ptn, cancel));
    }
    
    /**
     * ログ選択対象の配列生成指定
     * 生成配列クラスの名前
     * @param ptn
     */
    public void addPtnNewArray(String ptn, boolean cancel){
    	ptnNewArray.add(new PmsPair(ptn, cancel));
    }
    
    /**
     * ログ選択対象クラスのインスタンス生成指定
     * 生成クラスの名前
     * @param ptn
     */
    public void addPtnNewExpr(String ptn, boolean cancel){
    	ptnNewExpr.add(new PmsPair(ptn, cancel));
    }
    
    /**
     * パターンマッチ
     * 行頭が * の場合は、後方一致
     * 行末が * の場合は、前方一致
     * @param ptn
     */
    public static boolean match(String ptn, String name){
    	
    	// Example: "*Dao" matches "UserDao" by suffix, "get*" matches "getName" by prefix, and
    	// "*Map*" matches "HashMapEntry" by substring; a pattern without a leading or trailing
    	// star must equal the name, and a star elsewhere is compared literally.
    	boolean startsStar = ptn.startsWith("*");
    	boolean endsStar   = ptn.endsWith("*");
    	// 行頭行末に * の場合
    	if(startsStar && endsStar){
    		// For "*" the inner substring(1, 0) would throw, so this case returns first; "**"
    		// leaves an empty inner text, which indexOf finds at 0, so it also matches everything.
    		if (ptn.length() == 1)
    			// * のみの場合、常に true
    			return true;
    		if (name.indexOf(ptn.substring(1, ptn.length() - 1)) >= 0)
    			return true;
    		return false;
    	}
    	if (startsStar)
    		// 前方に * の場合、後方一致
    		return name.endsWith(ptn.substring(1, ptn.length()));
    	if (endsStar)
    		// 後方に * の場合、前方一致
    		return name.startsWith(ptn.substring(0, ptn.length() - 1));
    	return name.equals(ptn);
    }
    
    /**
     * ログ選択
     * 指定ログ選択をチェック
     * @param ptns
     * @param name
     * @return
     */
    protected int canLgIn(LinkedList<PmsPair> ptns, String name){
    	// ログ範囲が 呼び出し先 または ログ無し の場合
    	if (tfPermit == CALLEE || tfPermit == NOT)
    		// ログ選択しない
    		return CANCEL;
    	// The scope test comes before the patterns, so under CALLEE or NOT even a non-cancelling
    	// pattern cannot enable logging here.
    	if (ptns.size() > 0){
    		ListIterator<PmsPair> it = ptns.listIterator();
    		while(it.hasNext()){
    			PmsPair pp = it.next();
    			// いくつかのパターンと一致しているか？
    			if(match(pp.ptn, name))
    				// そのキャンセルフラグを返却
    				return (pp.cancel ? CANCEL : LOGGING);
    		}
    	}
    	// 名前リストが空、または一致無しの場合
    	// ログ選択する
    	return LOGGING;
    }

    /**
     * ログ選択
     * 指定ログ選択をチェック
     * @param ptns
     * @param name
     * @return
     */
    protected int canLg(LinkedList<PmsPair> ptns, String name){
    	// ログ範囲が 呼び出し元 または ログ無し の場合
    	if (tfPermit == CALLER || tfPermit == NOT)
    		// ログ選択しない
    		return CANCEL;
    	// Same search as canLgIn, with the scope test mirrored: CALLER or NOT cancel, while ALL
    	// and CALLEE fall through to the patterns.
    	if (ptns.size() > 0){
    		ListIterator<PmsPair> it = ptns.listIterator();
    		while(it.hasNext()){
    			PmsPair pp = it.next();
    			// いくつかのパターンと一致しているか？
    			if (match(pp.ptn, name))
    				// そのキャンセルフラグを返却
    				return (pp.cancel ? CANCEL : LOGGING);
    		}
    	}
    	// 名前リストが空、または一致無しの場合
    	// ログ選択する
    	return LOGGING;
    }
    
    // 以下の名前のログ選択チェック
    // この際は、 tfPermit が ログ範囲設定の場合、
    // 設定したログ範囲で無い場合、ログ選択しない
    public int canLgInClass(String name){
    	// With patterns present, a match gives LOGGING under ALL or CALLER and CANCEL otherwise,
    	// and no match gives UNMATCH whatever the scope; with no patterns, only ALL gives LOGGING.
    	if (ptnInClass.size() > 0){
    		ListIterator<String> it = ptnInClass.listIterator();
    		while(it.hasNext()){
				String s = it.next();
				if(match(s, name))
					return tfPermit == ALL || tfPermit == CALLER ? LOGGING : CANCEL;
			}
    		return UNMATCH;
    	}
   		return tfPermit == ALL ? LOGGING : CANCEL;
    }

    /**
     * Constructor and method bodies are the caller side and use canLgIn; the call, field, cast,
     * instanceof, handler and creation checks below use canLg.
     */
    public int canLgInConstructor(String name){
    	return canLgIn(ptnInConstructor, name);
    }

    public int canLgInMethod(String name){
    	return canLgIn(ptnInMethod, name);
    }

    public int canLgConstructorCall(String name){
    	return canLg(ptnConstructorCall, name);
    }

    public int canLgMethodCall(String name){
    	return canLg(ptnMethodCall, name);
    }

    public int canLgFieldReader(String name){
    	return canLg(ptnFieldReader, name);
    }

    public int canLgFieldWriter(String name){
    	return canLg(ptnFieldWriter, name);
    }

    public int canLgCast(String name){
    	return canLg(ptnCast, name);
    }

    public int canLgInstanceof(String name){
    	return canLg(ptnInstanceof, name);
    }

    public int canLgHandler(String name){
    	return canLg(ptnHandler, name);
    }

    public int canLgNewArray(String name){
    	return canLg(ptnNewArray, name);
    }
    
    public int canLgNewExpr(String name){
    	return canLg(ptnNewExpr, name);
    }

	@Override
	public void parse(Node node) {
		// ログ種別
		Element e = ((Element)node);
		// getAttribute yields an empty string for a missing attribute, so an absent or
		// unrecognised log value leaves the current scope unchanged.
		String log = e.getAttribute("log");
		if (log.equals("all"))
			setTfPermit(ALL);
		else if (log.equals("caller"))
			setTfPermit(CALLER);
		else if (log.equals("callee"))
			setTfPermit(CALLEE);
		else if (log.equals("not"))
			setTfPermit(NOT);
		
		// 各個別設定の読込
		NodeList list = node.getChildNodes();
		// Children are taken in document order and appended to the existing lists, so parsing into
		// the same object twice accumulates patterns; a node whose name matches no IVT_NAMES entry
		// is skipped before any Element cast.
		for ( int i = 0; i < list.getLength(); i++) {
			Node ch = list.item(i);
			String tag = ch.getNodeName();

			// Index 2 fills ptnConstructorCall and index 3 fills ptnInMethod; indices 0 to 6 read
			// a name attribute and 7 to 11 read class, which is what create writes for those tags.
			if (tag.equals(DamidaXMLContext.IVT_NAMES[0]))
				addPtnInClass(((Element)ch).getAttribute("name"));
			else if (tag.equals(DamidaXMLContext.IVT_NAMES[1]))
				addPtn(ptnInConstructor, ((Element)ch).getAttribute("name"),((Element)ch).getAttribute("log"));
			else if (tag.equals(DamidaXMLContext.IVT_NAMES[2]))
				addPtn(ptnConstructorCall, ((Element)ch).getAttribute("name"),((Element)ch).getAttribute("log"));
			else if (tag.equals(DamidaXMLContext.IVT_NAMES[3]))
				addPtn(ptnInMethod, ((Element)ch).getAttribute("name"),((Element)ch).getAttribute("log"));
			else if (tag.equals(DamidaXMLContext.IVT_NAMES[4]))
				addPtn(ptnMethodCall, ((Element)ch).getAttribute("name"),((Element)ch).getAttribute("log"));
			else if (tag.equals(DamidaXMLContext.IVT_NAMES[5]))
				addPtn(ptnFieldReader, ((Element)ch).getAttribute("name"),((Element)ch).getAttribute("log"));
			else if (tag.equals(DamidaXMLContext.IVT_NAMES[6]))
				addPtn(ptnFieldWriter, ((Element)ch).getAttribute("name"),((Element)ch).getAttribute("log"));
			else if (tag.equals(DamidaXMLContext.IVT_NAMES[7]))
				addPtn(ptnCast, ((Element)ch).getAttribute("class"),((Element)ch).getAttribute("log"));
			else if (tag.equals(DamidaXMLContext.IVT_NAMES[8]))
				addPtn(ptnInstanceof, ((Element)ch).getAttribute("class"),((Element)ch).getAttribute("log"));
			else if (tag.equals(DamidaXMLContext.IVT_NAMES[9]))
				addPtn(ptnHandler, ((Element)ch).getAttribute("class"),((Element)ch).getAttribute("log"));
			else if (tag.equals(DamidaXMLContext.IVT_NAMES[10]))
				addPtn(ptnNewArray, ((Element)ch).getAttribute("class"),((Element)ch).getAttribute("log"));
			else if (tag.equals(DamidaXMLContext.IVT_NAMES[11]))
				addPtn(ptnNewExpr, ((Element)ch).getAttribute("class"),((Element)ch).getAttribute("log"));
		}
	}

	@Override
	public Node create(Document doc) {
		Element root = doc.createElement(DamidaXMLContext.PMS_NAMES[1]);
		// Any scope other than ALL, CALLEE or CALLER is written as "not", so an out-of-range value
		// reads back as NOT.
		root.setAttribute("log",tfPermit == ALL ? "all" : tfPermit == CALLEE ? "callee" : tfPermit == CALLER ? "caller" : "not");

		// Class patterns are written first, as elements holding only a name attribute.
		ListIterator<String> it = ptnInClass.listIterator();
		while(it.hasNext()){
			Element elem = doc.createElement(DamidaXMLContext.IVT_NAMES[0]);
			root.appendChild(elem);
			elem.setAttribute("name", it.next());
		}
		
		// Row order matters: the i < 6 test below gives the first six rows a name attribute and
		// the rest a class attribute, matching what parse reads; moving a row across that boundary
		// would write the wrong attribute.
		Object[][] ptns = {
			{ptnInConstructor, DamidaXMLContext.IVT_NAMES[1]},
			{ptnInMethod, DamidaXMLContext.IVT_NAMES[3]},
			{ptnConstructorCall, DamidaXMLContext.IVT_NAMES[2]},
			{ptnMethodCall, DamidaXMLContext.IVT_NAMES[4]},
			{ptnFieldReader, DamidaXMLContext.IVT_NAMES[5]},
			{ptnFieldWriter, DamidaXMLContext.IVT_NAMES[6]},
			{ptnCast, DamidaXMLContext.IVT_NAMES[7]},
			{ptnInstanceof, DamidaXMLContext.IVT_NAMES[8]},
			{ptnHandler, DamidaXMLContext.IVT_NAMES[9]},
			{ptnNewArray, DamidaXMLContext.IVT_NAMES[10]},
			{ptnNewExpr, DamidaXMLContext.IVT_NAMES[11]},
		};
		
		for( int i = 0; i < ptns.length; i++){
			ListIterator<PmsPair> pairIt = ((LinkedList<PmsPair>)ptns[i][0]).listIterator();
			String tag = (String)ptns[i][1];
			while(pairIt.hasNext()){
				PmsPair pair = pairIt.next();
				Element elem = doc.createElement(tag);
				root.appendChild(elem);
				elem.setAttribute(i < 6 ? "name" : "class", pair.ptn);
				// Writing "ok" works because parse treats every value other than "cancel" as
				// logging, so each list keeps its flags and order through a round trip.
				elem.setAttribute("log", pair.cancel ? "cancel" : "ok");
			}
		}
		
		return root;
	}

	/**
	 * パターンとログフラグをペアにして、名前リストへ追加
	 * @param ptns 名前リスト
	 * @param ptn パターン
	 * @param log ログフラグ
	 */
	protected void addPtn(LinkedList<PmsPair> ptns, String ptn, String log) {
		ptns.add(new PmsPair(ptn, log));
	}
}
