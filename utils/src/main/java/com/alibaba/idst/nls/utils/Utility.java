package com.alibaba.idst.nls.utils;

/**
 * 工具类，提供将整型转为字节数组和将字节数组转为整型的功能。还提供将短整型数组序列化的功能。
 * 
 * 
 */
public class Utility {

    /**
     * 字节数组转换为整型
     * @param byteData 字节数组
     * @param offset 偏移量
     * @return 整型数据值。
     */
    public static int byte2int(byte[] byteData, int offset) {
        // Big-endian; & 0xff stops sign extension, so bytes 00 00 01 2C give 300. Needs offset + 3
        // < length.
        return (byteData[offset] & 0xff) << 24 | (byteData[offset + 1] & 0xff) << 16
                | (byteData[offset + 2] & 0xff) << 8 | byteData[offset + 3] & 0xff;
    }

    /**
     * 整型转换为字节数组
     * @param intData 整型数据值。
     * @return  字节数组
     */
    public static byte[] int2byte(int intData) {
        byte[] byteData = new byte[4];
        byteData[0] = (byte) (0xff & (intData >> 24));
        byteData[1] = (byte) (0xff & (intData >> 16));
        byteData[2] = (byte) (0xff & (intData >> 8));
        byteData[3] = (byte) (0xff & intData);
        return byteData;
    }
    
    /**
     * 将短整型数据序列化为字节数组（小端序，只转换前320个采样）
     * @param shorts 短整型对象
     * @return 字节数组
     */
    public static byte[] short2byte(short[] shorts) {
        // Needs at least 320 samples; gives their 640 bytes.
        byte[] buffer = new byte[320 * 2];
        for (int i = 0; i < 320; i++) {
            // Low byte first: 0x1234 becomes 0x34, 0x12.
            buffer[i * 2] = (byte) shorts[i];
            buffer[i * 2 + 1] = (byte) (shorts[i] >> 8);
        }
        return buffer;

    }
}
