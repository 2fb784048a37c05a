/*
 * Row type that xUtils maps, through its Table annotation, to the dbzang table. It pairs a user id
 * (kylUid) with an info id and a snap type string, and has no behavior beyond getters and setters.
 */
package cn.ralvolix.kyl.model;

import com.lidroid.xutils.db.annotation.Table;

@Table(name="dbzang")
public class DbZangData {
	/**
	 * xUtils treats a field named id as the row's primary key.
	 */
	private int id;
	private int infoid;
	private String snapType;
	private long kylUid;
	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}
	public long getKylUid() {
		return kylUid;
	}
	public void setKylUid(long kylUid) {
		this.kylUid = kylUid;
	}
	public int getInfoid() {
		return infoid;
	}

	public void setInfoid(int infoid) {
		this.infoid = infoid;
	}

	public String getSnapType() {
		return snapType;
	}

	public void setSnapType(String snapType) {
		this.snapType = snapType;
	}
	
}
