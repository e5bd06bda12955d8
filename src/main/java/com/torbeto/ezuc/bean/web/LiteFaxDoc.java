/*
 * Holds one fax record: transfer direction, phone number, file and PDF paths with their sizes,
 * creation and update times, status and error details, page and retry counts, site, read flag, and
 * the original file's path, name, size and encoding. Each field is reached through a plain getter
 * and setter, and setErrorCode is offered for both int and Integer.
 */
package com.torbeto.ezuc.bean.web;

public class LiteFaxDoc{
	/**
	 * The id is the only number held as a wrapper, so it starts null while the other numbers start
	 * at 0 and readFlag starts at false.
	 */
	private Long id;
	private int direction;						//(傳真用)傳送方向
	private String phoneNumber;					//(傳真用)來源號碼或目的地號碼
	private String filePath;					//(傳真用)檔案路徑
	private long fileSize;						//(傳真用)檔案大小				
	private String pdfFilePath;					//(傳真用)PDF檔案路徑
	private long pdfFileSize;					//(傳真用)PDF檔案大小
	private long createTime;					//(傳真用)
	private long lastUpdateTime;				//(傳真用)
	private int status;							//(傳真用)狀態
	private int errorCode;						//(傳真用)錯誤代碼
	private int faxPages;						//(傳真用)傳真頁數
	private String faxErrorDescr;				//(傳真用)錯誤描述
	private long faxTimeSpent;					//(傳真用)耗用時間
	private int faxRetryCount;					//(傳真用)重傳次數
	private long siteId;						//(傳真用)站台
	private boolean readFlag;					//(共用)  已讀

	private String originalDownloadPath;
	private String originalFileName;			//(傳真用)原始檔名
	private long originalFileSize;				//(傳真用)原始檔案大小
	private String encodingType;				//(傳真用)編碼

	public Long getId(){
		return id;
	}
	public int getDirection(){
		return direction;
	}
	public String getPhoneNumber(){
		return phoneNumber;
	}
	public String getFilePath(){
		return filePath;
	}
	public long getFileSize(){
		return fileSize;
	}
	public long getCreateTime(){
		return createTime;
	}
	public long getLastUpdateTime(){
		return lastUpdateTime;
	}
	public int getStatus(){
		return status;
	}
	public int getErrorCode(){
		return errorCode;
	}
	/**
	 * siteId is a primitive long, so an unset record reports site 0 rather than null.
	 */
	public long getSiteId() {
		return siteId;
	}
	public void setId(Long id){
		this.id = id;
	}
	public void setDirection(int direction){
		this.direction = direction;
	}
	public void setPhoneNumber(String phoneNumber){
		this.phoneNumber = phoneNumber;
	}
	public void setFilePath(String filePath){
		this.filePath = filePath;
	}
	public void setFileSize(long fileSize){
		this.fileSize = fileSize;
	}
	public void setCreateTime(long createTime ){
		this.createTime = createTime;
	}
	public void setLastUpdateTime(long lastUpdateTime){
		this.lastUpdateTime = lastUpdateTime;
	}
	public void setStatus(int status){
		this.status = status;
	}
	/**
	 * Unboxes the argument, so a null Integer throws NullPointerException; a plain int argument
	 * binds to the int overload instead.
	 */
	public void setErrorCode(Integer errorCode){
		this.errorCode = errorCode;
	}
	public void setSiteId(long siteId) {
		this.siteId = siteId;
	}
	
	public boolean isReadFlag() {
		return readFlag;
	}
	public void setReadFlag(boolean readFlag) {
		this.readFlag = readFlag;
	}
	public String getOriginalDownloadPath(){
		return originalDownloadPath;
	}
	public String getOriginalFileName(){
		return originalFileName;
	}
	public long getOriginalFileSize(){
		return originalFileSize;
	}
	public String getEncodingType(){
		return encodingType;
	}
	public void setOriginalDownloadPath(String  originalDownloadPath){
		this.originalDownloadPath = originalDownloadPath;
	}
	public void setOriginalFileName(String originalFileName){
		this.originalFileName = originalFileName;
	}
	/**
	 * Kept apart from fileSize and pdfFileSize; no setter here keeps the three sizes consistent.
	 */
	public void setOriginalFileSize(long originalFileSize ){
		this.originalFileSize = originalFileSize;
	}
	public void setEncodingType(String encodingType){
		this.encodingType = encodingType;
	}
	public int getFaxPages(){
		return faxPages;
	}
	public String getFaxErrorDescr(){
		return faxErrorDescr;
	}
	public long getFaxTimeSpent(){
		return faxTimeSpent;
	}
	public int getFaxRetryCount(){
		return faxRetryCount;
	}
	/**
	 * Chosen for int arguments; this overload and the Integer one write the same field.
	 */
	public void setErrorCode(int errorCode){
		this.errorCode = errorCode;
	}
	public void setFaxPages (int faxPages){
		this.faxPages = faxPages;
	}
	public void setFaxErrorDescr (String faxErrorDescr){
		this.faxErrorDescr = faxErrorDescr;
	}
	public void setFaxTimeSpent(long faxTimeSpent){
		this.faxTimeSpent = faxTimeSpent;
	}
	public void setFaxRetryCount(int faxRetryCount){
		this.faxRetryCount = faxRetryCount;
	}
	public String getPdfFilePath(){
		return pdfFilePath;
	}
	public long getPdfFileSize(){
		return pdfFileSize;
	}
	/**
	 * pdfFilePath and pdfFileSize are set independently, so a path set without a size reads as
	 * size 0.
	 */
	public void setPdfFilePath (String pdfFilePath){
		this.pdfFilePath = pdfFilePath;
	}
	public void setPdfFileSize(long pdfFileSize){
		this.pdfFileSize = pdfFileSize;
	}
}
