package android_serialport_api.sample;

/**
 * One ID card as SerialPort reads it and UserDatabase stores it.
 */
public class IDCard {
	public String name;
	public String sex;
	public String nation;
	public String birthday;
	public String address;
	public String idcardno;
	public String grantdept;
	public String userlifebegin;
	public String userlifeend;
	public String fp;
	public byte[] wlt;
	public byte[] fpdata;
	public boolean fpflag;
	public int decodeResult;

	// 民族代码(GB 3304)对应的名称, 下标即代码
	private static final String[] NATIONS = { "", "汉", "蒙古", "回", "藏", "维吾尔", "苗", "彝", "壮",
			"布依", "朝鲜", "满", "侗", "瑶", "白", "土家", "哈尼", "哈萨克", "傣", "黎", "傈僳", "佤", "畲",
			"高山", "拉祜", "水", "东乡", "纳西", "景颇", "柯尔克孜", "土", "达斡尔", "仫佬", "羌", "布朗",
			"撒拉", "毛南", "仡佬", "锡伯", "阿昌", "普米", "塔吉克", "怒", "乌孜别克", "俄罗斯", "鄂温克",
			"德昂", "保安", "裕固", "京", "塔塔尔", "独龙", "鄂伦春", "赫哲", "门巴", "珞巴", "基诺" };

	/**
	 * 民族代码转名称; an unknown code comes back as it is.
	 */
	public String getNationName(String code) {
		int n;
		try {
			n = Integer.parseInt(code.trim());
		} catch (NumberFormatException e) {
			return code;
		}
		if (n >= 1 && n < NATIONS.length) {
			return NATIONS[n];
		}
		if (n == 97) {
			return "其他";
		}
		if (n == 98) {
			return "外国血统";
		}
		return code;
	}
}
