/*
 * Groups three string arrays and three int arrays, with no methods.
 */
package cn.elvivik.smart.activity;

class SenceInfo {

	String actions[];
	String actionIDstr[];
	String actionID[];
	int floorID[];
	int roomID[];
	int deviceID[];
}
