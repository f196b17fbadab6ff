/*
 * Static helpers that convert between the comma-separated ID strings the app stores and lists of
 * integers or strings, where an entry may carry a leading "+" or "-" mark. Parsers such as
 * StringConvertToIntegerList and StringConvertToStringList turn a string into a list, the join
 * helpers (getString, integerListConvertToString, jointPlusString and others) turn lists or pieces
 * back into strings, and removeIDFromString and removeSignIDFromString chain the two directions.
 * The class holds no state, so calls can come in any order. It also splits coordinate and label
 * strings, trims addresses, turns a bitmap grey and converts dp to pixels.
 */
package com.alvalor.meeter.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.util.Log;
import android.util.TypedValue;

import com.amap.api.location.AMapLocation;
import com.amap.api.maps.model.LatLng;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.StringTokenizer;

public class MFormat {

	// 将字符串中的经纬度分离
	public static String[] LatLonSplit(String LatLon) {
		// Defaults to "0.0" for both parts, so null or empty input gives a usable pair; input with
		// one part keeps "0.0" in the second slot, and the input must hold at most two
		// comma-separated parts or the index runs past the array.
		String[] splitedLatLon = { "0.0", "0.0" };
		if (LatLon == null || LatLon.equals(""))
			return splitedLatLon;

		String str = new String(LatLon);
		StringTokenizer token = new StringTokenizer(str, ",");

		int i = 0;
		while (token.hasMoreTokens()) {
			splitedLatLon[i] = token.nextToken();

			i++;
		}
		return splitedLatLon;
	}

	public static LatLng getLatLng(String location) {
		// The first part is read as longitude and the second as latitude, and LatLng takes
		// latitude first: "116.4,39.9" becomes LatLng(39.9, 116.4), and empty input becomes (0.0,
		// 0.0).
		String vipLon = LatLonSplit(location)[0];
		String vipLat = LatLonSplit(location)[1];
		LatLng splitedLatLng = new LatLng(Double.parseDouble(vipLat),
				Double.parseDouble(vipLon));
		return splitedLatLng;
	}

	// 获得纯地址
	public static String getPureAddress(AMapLocation aLocation) {
		String pureAddr = "";
		// regionMatches from offset 0 over the prefix's full length acts as a startsWith test; the
		// province prefix is cut first, then the city, so "ProvCityStreet 5" becomes "Street 5"
		// when the province is "Prov" and the city is "City".
		if (aLocation.getAddress() != null) {
			pureAddr = aLocation.getAddress();
			// 如果开头是省的话就去掉
			if (pureAddr.regionMatches(0, aLocation.getProvince(),
					0,
					aLocation.getProvince().length())) {
				pureAddr = pureAddr.substring(aLocation.getProvince().length(),
						pureAddr.length());
			}
			if (pureAddr.regionMatches(0, aLocation.getCity(), 0,
					aLocation.getCity().length())) {
				pureAddr = pureAddr.substring(aLocation.getCity().length(),
						pureAddr.length());
			}
		}
		return pureAddr;
	}

	// 将字符分离
	public static String[] markerPositionSplit(String markTitle) {
		String[] markerPosition = new String[3];
		String str = new String(markTitle.trim());
		// Each of '.' and ' ' is a separate delimiter and runs of them give no empty tokens, so
		// "12.5 abc" yields ["12", "5", "abc"]; fewer parts leave trailing nulls, and more than
		// three overflow the array.
		StringTokenizer token = new StringTokenizer(str, ". ");
		int i = 0;
		while (token.hasMoreTokens()) {
			markerPosition[i] = token.nextToken();
			i++;
		}
		return markerPosition;
	}

	
	//字符分割函数
		public static String StringSplit(String longTime) {
			String splitedString[] = new String[2];
			String str = new String(longTime);
			StringTokenizer token = new StringTokenizer(str, ",");
			int i = 0;
			while (token.hasMoreTokens()) {
				splitedString[i] = token.nextToken();
				i++;
			}
			// Returns the text before the first comma, e.g. "10:30,extra" gives "10:30"; input
			// that is empty or only commas leaves this slot null, and a third part overflows the
			// two-slot array.
			String shortTime = splitedString[0];
			return shortTime;
		}
		
		//username的分离函数
		public static String StringAtSplit(String longTime) {
			String splitedString[] = new String[2];
			String str = new String(longTime);
			StringTokenizer token = new StringTokenizer(str, "@");
			int i = 0;
			while (token.hasMoreTokens()) {
				splitedString[i] = token.nextToken();
				i++;
			}
			// "user@host" gives "user"; a leading '@' is skipped because the tokenizer emits no
			// empty tokens, so "@host" gives "host".
			String userName = splitedString[0];
			return userName;
		}
		
		//公车名字分割函数
		public static String busStringSplit(String busName) {
			String splitedString[] = new String[2];
			String str = new String(busName);
			StringTokenizer token = new StringTokenizer(str, "(");
			int i = 0;
			while (token.hasMoreTokens()) {
				splitedString[i] = token.nextToken();
				i++;
			}
			String busSimpleName = splitedString[0];
			return busSimpleName;
		}
		
		// 将彩色图转换为黑白图
		public static Bitmap toGrayScaleBitmap(Context context, Bitmap originBmp) {	
			
			int height = originBmp.getHeight();
			int width = originBmp.getWidth();
			// A new ARGB_8888 bitmap of the same size receives the result, so the source bitmap is
			// left as it was.
			Bitmap bmpGrayscale = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			Canvas c = new Canvas(bmpGrayscale);                                              // define a
																							  // canvas
			Paint paint = new Paint();
			ColorMatrix cm = new ColorMatrix();
			// A saturation of 0 maps each pixel's red, green and blue to the same weighted
			// brightness and leaves alpha as it was.
			cm.setSaturation(0f); // define a saturation of 0f ,which means grey
			ColorMatrixColorFilter f = new ColorMatrixColorFilter(cm); // define
																		// ColorMatrixColorFilter
			paint.setColorFilter(f);
			c.drawBitmap(originBmp, 0, 0, paint); // draw the new bitmap
			return bmpGrayscale;
		}
		
		//删除一个ID
		public static ArrayList<Integer> removeIDFromIntegerList(ArrayList<Integer> integerList,Integer id){
				// A LinkedHashSet keeps first-seen order while merging repeats, so [3, 5, 3, 7]
				// with id 5 becomes [3, 7]; the caller's list is cleared and refilled in place,
				// and the same object is returned.
				LinkedHashSet<Integer> hs=new LinkedHashSet<Integer>();
				hs.addAll(integerList); 
				hs.remove(id);
				integerList.clear();
				integerList.addAll(hs);
				return integerList;
			}
		
		//去除重复的ID
		public static void removeDuplicate(ArrayList<Integer> arlList)  
		{  
			// HashSet iteration order is not insertion order, so after this the list may be
			// reordered as well as deduplicated.
			HashSet<Integer> h  =   new  HashSet<Integer>(arlList);  
			arlList.clear();  
			arlList.addAll(h);  
		}

		
		//删除字符串中的一个ID
		public static String removeIDFromString(String allIDs,Integer id){
			ArrayList<Integer> IDs=new ArrayList<Integer>();
			// Signs are stripped while parsing, so "+3,-5,7" with id 5 gives "3,7"; the list is
			// only deduplicated when the id is present, so "3,3,7" with id 5 comes back as
			// "3,3,7".
			IDs=MFormat.StringConvertToIntegerList(allIDs);
			if(IDs.contains(id))
				IDs=MFormat.removeIDFromIntegerList(IDs, id);
			return integerListConvertToString(IDs);
		}
		
		//删除带符号字符串中的一个ID
		public static String removeSignIDFromString(String allIDs,Integer id){
			ArrayList<Integer> IDsPrototype=new ArrayList<Integer>();
			String newEmailString;
			ArrayList<String> IDs=new ArrayList<String>();
			ArrayList<String> newIDStrings=new ArrayList<String>();
			IDs=MFormat.StringConvertToStringList(allIDs);
			for(int i=0;i<IDs.size();i++){
				// Only the signed forms "-id" and "+id" are dropped; an unsigned entry equal to
				// the id stays, so "+3,-5,7,5" with id 5 gives "+3,7,5".
				if(!(IDs.get(i).equals(MFormat.minusString(String.valueOf(id)))||IDs.get(i).equals(MFormat.plusString(String.valueOf(id))))){
					newIDStrings.add(IDs.get(i));
				}
			}
			if(MFormat.getString(newIDStrings)!=null){
				newEmailString=MFormat.getString(newIDStrings);
			}else{
				newEmailString="";
			}
			return newEmailString;
		}
		
		
		// 将标签字符串去掉符号后按空格分割为数组
			public static ArrayList<String> getTagStringList(String listString) {
				
				ArrayList<String> list = new ArrayList<String>();
							
				// Each listed ASCII and full-width punctuation character becomes a space, and runs
				// of spaces give no empty tokens, so "a,b；c" gives [a, b, c].
				StringTokenizer token = new StringTokenizer(listString.replaceAll("[`~!@#$%^&*()+=|{}':;',\\[\\].<>/?~！@#￥%……&*（）——+|{}【】‘；：”“’。，、？|-]", " "), " ");							
				while (token.hasMoreTokens()) {
					list.add(token.nextToken());					
				}						
				return list;
			}
		// 将字符串按逗号分割重新回归为数组
			public static ArrayList<String> StringConvertToStringList(String listString) {
				
				ArrayList<String> list = new ArrayList<String>();
								
				String str = new String(listString);
				// Empty fields are skipped, so "a,,b" gives [a, b] and an empty string gives an
				// empty list.
				StringTokenizer token = new StringTokenizer(str, ",");							
				while (token.hasMoreTokens()) {
					list.add(token.nextToken());					
				}					
				return list;
			}
			
			//将带符号的字符过滤
			public static String noSignString(String origin) {
				// Removes the same character set that getTagStringList turns into spaces, so
				// "+86-123" becomes "86123".
				String pureStr = origin.replaceAll(
						"[`~!@#$%^&*()+=|{}':;',\\[\\].<>/?~！@#￥%……&*（）——+|{}【】‘；：”“’。，、？|-]", "");
				return pureStr;
			}  
			
			 // 将字符串按逗号分割重新回归为数组并且排除字符串中的非号码字符串
			public static ArrayList<String> StringConvertToNoSignStringList (String listString) {
				
				ArrayList<String> list = new ArrayList<String>();
								
				String str = new String(listString);
				StringTokenizer token = new StringTokenizer(str, ",");							
				while (token.hasMoreTokens()) {
					String pureStr = token.nextToken().replaceAll("[`~!@#$%^&*()+=|{}':;',\\[\\].<>/?~！@#￥%……& amp;*（）——+|{}【】‘；：”“’。，、？|-]", "");
					// A token is kept only if, once its marks are stripped,
					// DataClassResource.isMobileNO returns true for it; the others are dropped
					// without notice.
					if(DataClassResource.isMobileNO(pureStr))
					list.add(pureStr);					
				}					
				return list;
			}  	
			
		// 将数字字符串按逗号分割重新回归为数字
			public static ArrayList<Integer> StringConvertToIntegerList(String listString) {
				
				ArrayList<Integer> list = new ArrayList<Integer>();
				// Every '+' and '-' is removed before parsing, so "+3,-5" gives [3, 5] and the
				// sign is lost; any other non-digit text makes parseInt throw
				// NumberFormatException.
				String nmString=listString.replace("+","").replace("-", "");
							
				String str = new String(nmString);
				StringTokenizer token = new StringTokenizer(str, ",");							
				while (token.hasMoreTokens()) {
					list.add(Integer.parseInt(token.nextToken()));					
				}					
				return list;
			}	
			
			public static ArrayList<Integer> getOriginIntegerList(String listString) {
				ArrayList<Integer> list = new ArrayList<Integer>();
				// The early return is needed because "".split(",") yields one empty string, which
				// parseInt would reject.
				if(listString.isEmpty()){
					return list;
				}
				// Unlike StringConvertToIntegerList, signs are kept: "+3,-5" gives [3, -5]; an
				// empty middle field such as "3,,5" makes parseInt throw.
				String []stringList=listString.split(",");
				for(int i=0;i<stringList.length;i++){
					list.add(Integer.parseInt(stringList[i]));
				}
				return list;
			}
			
			// 将带正号的字符串返回数字数组
			public static ArrayList<Integer> pStringConvertToIntegerList(String listString) {
				
				ArrayList<Integer> list = new ArrayList<Integer>();
								
				String str = new String(listString);
				StringTokenizer token = new StringTokenizer(str, ",");
				while (token.hasMoreTokens()) {
					String temp=token.nextToken();
					// Only tokens carrying '+' count, so "+3,-5,7" gives [3]; the minus-mark
					// variant below gives [5] for the same input.
					if(temp.contains("+")){
						String newString=temp.replace("+","");						
						list.add(Integer.parseInt(newString));
					}
						
				}					
				return list;
			}	
			
			// 将带负号的字符串返回数字数组
			public static ArrayList<Integer> nStringConvertToIntegerList(String listString) {
				
				ArrayList<Integer> list = new ArrayList<Integer>();
								
				String str = new String(listString);
				StringTokenizer token = new StringTokenizer(str, ",");
				while (token.hasMoreTokens()) {
					String temp=token.nextToken();
					if(temp.contains("-")){
						String newString=temp.replace("-","");						
						list.add(Integer.parseInt(newString));
					}
						
				}					
				return list;
			}	
		
			//判断数字序表中是否不包含该数字
			public static boolean IsNotContained(String s1,int s2) {			
				ArrayList<Integer> list=new ArrayList<Integer>();	
				// Marks are stripped before the lookup, so "+3,-5" reports 5 as contained and this
				// returns false.
				list=StringConvertToIntegerList(s1);
				if (list.contains(s2)) {
					return false;
				} else {
					return true;
				}
			}
			
			//判断带符号数字序表中是否不包含该数字
			public static boolean IsNotSignContained(String s1,int s2) {			
				ArrayList<String> IDs=new ArrayList<String>();
				IDs=MFormat.StringConvertToStringList(s1);
				for(int i=0;i<IDs.size();i++){
					// Matches only "+s2" or "-s2", so for "+3,5" and 5 this returns true because
					// the bare "5" is not counted.
					if (IDs.get(i).equals(MFormat.minusString(String.valueOf(s2)))
							|| IDs.get(i).equals(MFormat.plusString(String.valueOf(s2)))) {
						return false;
					} 
				}
				return true;
			}
			
		
			//连接两个字符串
			public static String jointString(String s1,String s2) {			
				StringBuffer sb = new StringBuffer();
				// An empty s1 gives a leading comma (",b"); the comma-splitting parsers above skip
				// that empty field.
				sb.append(s1);
				sb.append(",");				
				sb.append(s2);
				String jointedString = sb.toString();
				return jointedString;
			}
			
			// 连接两个字符串，第二个带加号
			public static String jointPlusString(String s1,String s2) {			
				StringBuffer sb = new StringBuffer();
				sb.append(s1);
				sb.append(",");
				// "1,2" and "3" give "1,2,+3", which pStringConvertToIntegerList later reads back
				// as 3.
				sb.append("+");
				sb.append(s2);
				String jointedString = sb.toString();
				return jointedString;
			}
			
			//连接成为+字符串
			public static String plusString(String s) {			
				StringBuffer sb = new StringBuffer();
				sb.append("+");				
				sb.append(s);
				String jointedString = sb.toString();
				return jointedString;
			}
			// 连接两个字符串，第二个带负号
			public static String jointMinusString(String s1,String s2) {			
				StringBuffer sb = new StringBuffer();
				sb.append(s1);
				sb.append(",");
				// "1,2" and "3" give "1,2,-3", the form nStringConvertToIntegerList picks out.
				sb.append("-");
				sb.append(s2);
				String jointedString = sb.toString();
				return jointedString;
			}
			
			/**
			 * Builds the "-id" form that removeSignIDFromString and IsNotSignContained compare
			 * against.
			 */
			public static String minusString(String s) {			
				StringBuffer sb = new StringBuffer();
				sb.append("-");				
				sb.append(s);
				String jointedString = sb.toString();
				return jointedString;
			}
			
			public static String jointMString(String s1,String s2) {			
				StringBuffer sb = new StringBuffer();
				sb.append(s1);
				sb.append(" ");				
				sb.append(s2);
				String copyRightString = sb.toString();
				return copyRightString;
			}
			
			
			
			//将字符串列表转数字列表
				public static ArrayList <Integer> convertStringToIntegerArray(ArrayList<String> stringList ) {
					  ArrayList <Integer> result=new ArrayList <Integer>();
					  for (String stringValue : stringList) {
		                     try {

		                        // An entry that is not an integer is logged and skipped, so ["1",
		                        // "x", "3"] gives [1, 3] and the result can be shorter than the
		                        // input.
		                        result.add(Integer.parseInt(stringValue));
		                      } catch(NumberFormatException nfe) {
		                    	  Log.w("NumberFormat","Parsing failed! " + stringValue + " can not be an integer");
		                      }
					  }
						return result;
					}
				//将数字列表转字符串列表
				public static ArrayList <String> convertIntegerToStringArray(ArrayList<Integer> integerList ) {
					  ArrayList <String> result=new ArrayList <String>();
					  for (Integer intValue : integerList) {
		                     try {
		                        result.add(String.valueOf(intValue));
		                      } catch(NumberFormatException nfe) {
		                    	  Log.w("NumberFormat","Parsing failed! " + intValue + " can not be an String");
		                      }
					  }
						return result;
					}
				//将数字列表转带正号的字符串列表
				public static ArrayList <String> convertIntegerToPlusStringArray(ArrayList<Integer> integerList ) {
					  ArrayList <String> result=new ArrayList <String>();
					  for (Integer intValue : integerList) {
		                     try {
		                        // Each value gets a '+' mark, so [3, 5] gives ["+3", "+5"].
		                        result.add(plusString(String.valueOf(intValue)));
		                      } catch(NumberFormatException nfe) {
		                    	  Log.w("NumberFormat","Parsing failed! " + intValue + " can not be an String");
		                      }
					  }
						return result;
					}
				
				//将数字列表转带负号的字符串列表
				public static ArrayList <String> convertIntegerToMinusStringArray(ArrayList<Integer> integerList ) {
					  ArrayList <String> result=new ArrayList <String>();
					  for (Integer intValue : integerList) {
		                     try {
		                        result.add(minusString(String.valueOf(intValue)));
		                      } catch(NumberFormatException nfe) {
		                    	  Log.w("NumberFormat","Parsing failed! " + intValue + " can not be an String");
		                      }
					  }
						return result;
					}
				
				//将字符串表转换为字符串
							public static String getString(ArrayList<String> stringArray) {			
								StringBuffer sb = new StringBuffer();
								// The separator is added only between items, so ["a", "b"] gives
								// "a,b" and an empty list gives "".
								for(int i=0;i<stringArray.size();i++){
									sb.append(stringArray.get(i));
									if(i<stringArray.size()-1)
									sb.append(",");
								}									
								String result = sb.toString();
								return result;
							}
							
						//将字符串表转换为以“-”连接的字符串
						public static String getBusString(ArrayList<String> stringArray) {			
							StringBuffer sb = new StringBuffer();
							for(int i=0;i<stringArray.size();i++){
								sb.append(stringArray.get(i));
								if(i<stringArray.size()-1)
								sb.append("-");
							}									
							String result = sb.toString();
							return result;
						}		
							
					//判断字符串之前是否有名字并删除
			public static String isSameString(String name , String content)	{
				// Cuts name from the start of content when content begins with it: name "Ann" and
				// "Ann: hi" give ": hi"; otherwise content is returned unchanged.
				if (content.regionMatches(0, name, 0,
						name.length())) {
					content = content.substring(
							name.length(),
							content.length());
				}
				return content;
			}
			
			
			// 将字符串表转换为以“, ”分隔的字符串
				public static String getSpaceString(ArrayList<String> stringArray) {			
					StringBuffer sb = new StringBuffer();
					for(int i=0;i<stringArray.size();i++){
						sb.append(stringArray.get(i));
						// Same joining as getString but with a comma and a space, so ["a", "b"]
						// gives "a, b".
						if(i<stringArray.size()-1)
							sb.append(", ");
					}					
					
					String result = sb.toString();
					return result;
				}
				
				public static String integerListConvertToString(ArrayList<Integer> memberStatus)	{
					// Inverse of StringConvertToIntegerList for unsigned values: [3, 5] gives
					// "3,5".
					ArrayList<String> statusArray=convertIntegerToStringArray(memberStatus);
					StringBuffer sb = new StringBuffer();
					for(int i=0;i<statusArray.size();i++){
						sb.append(statusArray.get(i));
						if(i<statusArray.size()-1)
							sb.append(",");
					}					
					
					String result = sb.toString();
					return result;
				}
			
			//将dp转化为px格式
				public static int dp2px(Context context, int dp) {
					// applyDimension multiplies dp by the screen density and the cast truncates,
					// so 10 dp at density 1.5 gives 15 px, but 3 dp gives 4 rather than 5.
					return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
							dp, context.getResources().getDisplayMetrics());
				}
			
}
