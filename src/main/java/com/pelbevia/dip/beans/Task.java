/*
 * Holds a scheduled task record as a plain bean: id, name, task class name, schedule expression,
 * an active flag, and the user and time of the last update. It has no logic beyond field access.
 */
package com.pelbevia.dip.beans;

import java.util.Date;

public class Task {
	private String id = null;
	private String name = null;
	private String task_class = null;
	private String schedule_exp = null;
	/**
	 * active is an int that starts at 0, so a new Task reads 0 until set.
	 */
	private int active = 0;
	private String update_user = null;
	private Date update_time = null;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getSchedule_exp() {
		return schedule_exp;
	}

	/**
	 * Setters take camel-case parameters but write the underscore-named fields, whose names the
	 * getters and setters mirror.
	 */
	public void setSchedule_exp(String scheduleExp) {
		schedule_exp = scheduleExp;
	}

	public int getActive() {
		return active;
	}

	public void setActive(int active) {
		this.active = active;
	}

	public String getUpdate_user() {
		return update_user;
	}

	public void setUpdate_user(String updateUser) {
		update_user = updateUser;
	}

	public Date getUpdate_time() {
		return update_time;
	}

	public void setUpdate_time(Date updateTime) {
		update_time = updateTime;
	}

	public String getTask_class() {
		return task_class;
	}

	public void setTask_class(String taskClass) {
		task_class = taskClass;
	}

}
