/* Part of the stand-ins for AMap's search and location SDKs (their answers come from AMap's servers, out of reach
 * here), not an SDK class: the small list of places in Hangzhou and Shanghai they answer from (GCJ-02 points, as
 * AMap gives them), with the look-ups they share. */
package com.amap.api.services.core;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.amap.api.maps.AMapUtils;
import com.amap.api.maps.model.LatLng;

public final class Places {

	public static final class Place {

		public final String name, province, city, district, street, number;
		public final double lat, lon;

		Place(String name, String province, String city, String district, String street, String number, double lat, double lon) {
			this.name = name;
			this.province = province;
			this.city = city;
			this.district = district;
			this.street = street;
			this.number = number;
			this.lat = lat;
			this.lon = lon;
		}

		/** Province, city (once for a city that is its own province) and district, as AMap writes them. */
		public String region() {
			return (province.equals(city) ? city : province + city) + district;
		}

		public String address() {
			return region() + street + number;
		}

		public LatLonPoint point() {
			return new LatLonPoint(lat, lon);
		}
	}

	public static final List<Place> ALL = Arrays.asList(
			new Place("杭州东站", "浙江省", "杭州市", "上城区", "天城路", "1号", 30.290851, 120.212600),
			new Place("杭州站", "浙江省", "杭州市", "上城区", "环城东路", "1号", 30.243660, 120.182567),
			new Place("武林广场", "浙江省", "杭州市", "拱墅区", "体育场路", "1号", 30.271560, 120.163860),
			new Place("西湖文化广场", "浙江省", "杭州市", "拱墅区", "中山北路", "581号", 30.278890, 120.166650),
			new Place("湖滨银泰in77", "浙江省", "杭州市", "上城区", "延安路", "258号", 30.256300, 120.163900),
			new Place("西溪国家湿地公园", "浙江省", "杭州市", "西湖区", "天目山路", "518号", 30.270620, 120.063570),
			new Place("浙江大学紫金港校区", "浙江省", "杭州市", "西湖区", "余杭塘路", "866号", 30.304560, 120.086470),
			new Place("灵隐寺", "浙江省", "杭州市", "西湖区", "法云弄", "1号", 30.240860, 120.101300),
			new Place("黄龙体育中心", "浙江省", "杭州市", "西湖区", "黄龙路", "1号", 30.268700, 120.131200),
			new Place("杭州市民中心", "浙江省", "杭州市", "上城区", "解放东路", "18号", 30.246000, 120.209700),
			new Place("上海虹桥站", "上海市", "上海市", "闵行区", "申贵路", "1500号", 31.194460, 121.320200),
			new Place("东方明珠广播电视塔", "上海市", "上海市", "浦东新区", "世纪大道", "1号", 31.239703, 121.499718),
			new Place("外滩", "上海市", "上海市", "黄浦区", "中山东一路", "13号", 31.240250, 121.490400),
			new Place("人民广场", "上海市", "上海市", "黄浦区", "人民大道", "120号", 31.230416, 121.473701),
			new Place("上海火车站", "上海市", "上海市", "静安区", "秣陵路", "303号", 31.249570, 121.455600),
			new Place("静安寺", "上海市", "上海市", "静安区", "南京西路", "1686号", 31.223400, 121.445200),
			new Place("新天地", "上海市", "上海市", "黄浦区", "太仓路", "181弄", 31.219600, 121.474900),
			new Place("复旦大学邯郸校区", "上海市", "上海市", "杨浦区", "邯郸路", "220号", 31.297500, 121.503300),
			new Place("上海科技馆", "上海市", "上海市", "浦东新区", "世纪大道", "2000号", 31.219700, 121.544000),
			new Place("港汇恒隆广场", "上海市", "上海市", "徐汇区", "虹桥路", "1号", 31.196000, 121.437000));

	/** The places whose name or address holds the keyword, in the city when one is given ("杭州" or "杭州市"). */
	public static List<Place> find(String keyword, String city) {
		List<Place> found = new ArrayList<Place>();
		for (Place place : ALL) {
			boolean inCity = city == null || city.isEmpty() || place.city.startsWith(city) || city.startsWith(place.city);
			if (inCity && (place.name.contains(keyword) || place.address().contains(keyword))) {
				found.add(place);
			}
		}
		return found;
	}

	public static Place nearest(double lat, double lon) {
		Place nearest = null;
		float best = Float.MAX_VALUE;
		for (Place place : ALL) {
			float d = distance(lat, lon, place.lat, place.lon);
			if (d < best) {
				best = d;
				nearest = place;
			}
		}
		return nearest;
	}

	/** Straight-line distance in metres. */
	public static float distance(double lat1, double lon1, double lat2, double lon2) {
		return AMapUtils.calculateLineDistance(new LatLng(lat1, lon1), new LatLng(lat2, lon2));
	}
}
