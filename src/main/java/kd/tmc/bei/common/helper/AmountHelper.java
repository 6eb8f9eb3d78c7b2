/*
 * Encodes an amount as Base64 of its two-decimal plain text and decodes it back, so equal amounts
 * give equal codes.
 */
package kd.tmc.bei.common.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * 代发金额编码：批量委托付款单分录的金额以编码保存（e_encryptamount），
 * 编码为两位小数金额文本的Base64，相同金额的编码相同，可直接比较
 */
public class AmountHelper {

    public static String encodeAmount(BigDecimal amount) {
        // Rounding half up to two places first means 12.345 and 12.35 both become the text 12.35
        // and so share one code.
        String text = amount.setScale(2, RoundingMode.HALF_UP).toPlainString();
        return Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Malformed Base64 or text that is not a number throws an exception.
     */
    public static BigDecimal decodeAmount(String encodedAmount) {
        return new BigDecimal(new String(Base64.getDecoder().decode(encodedAmount), StandardCharsets.UTF_8));
    }
}
