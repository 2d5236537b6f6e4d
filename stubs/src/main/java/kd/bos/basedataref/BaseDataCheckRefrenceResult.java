// Part of the plain stand-in of the platform's kd.bos API in stubs/ (not the platform itself); see README.md.
package kd.bos.basedataref;

/**
 * Stand-in of the platform's kd.bos.basedataref.BaseDataCheckRefrenceResult (not the platform
 * itself): marks a checked pk as referenced.
 */
public class BaseDataCheckRefrenceResult {
}
