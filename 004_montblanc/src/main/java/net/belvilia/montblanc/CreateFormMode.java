/*
 * Defines the CreateForm modes and maps each to a driver class name, a product name, an output
 * content type and a file suffix. interpret turns free-form mode names into a value. NONE and
 * CAST_MLE have no mapping in any lookup and fall through to the default result.
 */
package net.belvilia.montblanc;

/**
 * 各ユースケースのCreateFormのモードを定義します。
 * 
 */
public enum CreateFormMode {
	
	/**
	 * None Mode
	 */
	NONE,
	
	/**
	 * CCast Mode
	 */
	CAST,
	
	/**
	 * CPrint Mode
	 */
	PRINT,
	
	/**
	 * CCollect Mode
	 */
	COLLECT,

	/**
	 * PrintStage Mode
	 */
	PRINTSTAGE,
	
	/**
	 * PrintStage Web Mode
	 */
	PRINTSTAGE_WEB,
	
	/**
	 * CCast MLE Mode
	 */
	CAST_MLE,
	
	/**
	 * FormExpage Mode
	 */
	EXPAGE;
	
	/**
	 * モード名からENUM値を解釈し取得します。当てはまる値が無い場合はNONEが取得されます。
	 * 
	 * @param name モード名
	 * @return 対応するモード、存在しない場合はNONE
	 */
	public static CreateFormMode interpret(String name) {
		// Null, empty, "none" and "-" all mean no mode.
		if (name == null || name.length() == 0 || "none".equals(name) || "-".equals(name)) {
			return NONE;
		}
		
		// "Form"を取り除く
		if (name.contains("Form")) {
			name = name.replace("Form", "");
		}
		
		try {
			// For example, "FormPrintStage Web" loses "Form", is upper-cased to "PRINTSTAGE WEB",
			// and has its space replaced to give PRINTSTAGE_WEB; any name that still matches no
			// constant yields NONE.
			return CreateFormMode.valueOf(
					name.toUpperCase()
					.replace(" ", "_"));
		} catch (Exception e) {
			return NONE;
		}
	}
	
	/**
	 * モードに合わせたドライバークラス名を取得します。
	 * 
	 * @return ドライバークラス名
	 */
	public String getDriverClassName() {
		
		switch (this) {
		case CAST:
			return "net.belvilia.cji.CCast";
			
		case PRINT:
			return "net.belvilia.pji.CPrint";

		case COLLECT:
			return "net.belvilia.clji.CCollect";

		case PRINTSTAGE:
			return "net.belvilia.sji.CPrintST";
		
		case PRINTSTAGE_WEB:
			return "net.belvilia.sji.CPrintSTCompress";
			
		case EXPAGE:
			return "net.belvilia.eji.CExpage";

		default:
			break;
		}
		
		// NONE and CAST_MLE reach this point.
		return null;
	}
	
	/**
	 * モードに合わせた製品名を取得します。
	 * 
	 * @return 製品名
	 */
	public String getProductName() {
		
		switch (this) {
		case CAST:
			return "FormCast";
			
		case PRINT:
			return "FormPrint";

		case COLLECT:
			return "FormCollect";

		case PRINTSTAGE:
			return "FormPrintStage";
			
		case PRINTSTAGE_WEB:
			return "FormPrintStage Web";
			
		case EXPAGE:
			return "FormExpage";

		default:
			break;
		}
		
		// Unmapped modes get an empty string rather than null, unlike the driver class and content
		// type lookups.
		return "";
	}
	
	/**
	 * 出力コンテントタイプを取得します。
	 * 
	 * @return 出力コンテントタイプ
	 */
	public String getOutputContentType() {
		
		switch (this) {
		case CAST:
		case COLLECT:
			return "application/pdf";
			
		case PRINT:
			return "application/postscript";

		case PRINTSTAGE:
		case PRINTSTAGE_WEB:
			return "application/octet-stream";
			
		case EXPAGE:
			return "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";

		default:
			break;
		}
		
		return null;
	}
	
	/**
	 * 出力ファイル名の接尾辞（拡張子相当）を取得します。
	 * 
	 * @return 接尾辞
	 */
	public String getOutputFileNameSuffix() {
		
		switch (this) {
		case CAST:
		case COLLECT:
			return "pdf";
			
		case PRINT:
			return "ps";

		case PRINTSTAGE:
			return "emf";
			
		case PRINTSTAGE_WEB:
			return "ccd";
			
		case EXPAGE:
			return "xlsx";

		default:
			break;
		}
		
		return "";
	}
	
	/**
	 * 印刷系のモードかどうか取得します。
	 * 
	 * @return PRINTまたはPRINTSTAGEの場合true
	 */
	public boolean isPrintingPrior() {		
		// Every other mode, including PRINTSTAGE_WEB, returns false.
		return this == PRINT || this == PRINTSTAGE;
	}
}
