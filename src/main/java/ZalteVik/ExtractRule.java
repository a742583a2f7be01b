/*
 * Parses a nested rule string such as "Base64.decode(UrlCode.decode(PATTERN))" into its innermost
 * regex pattern plus a stack of operation names, then replays those operations on text the pattern
 * pulled out. parse strips one known function prefix and its outer parentheses at a time, pushing
 * outer functions first. applySteps later walks the stack from top to bottom, so the innermost
 * function runs first. parseIndex turns the index expressions of a "String" substring step into
 * integers.
 */
package ZalteVik;

import app.searcher.AppBootstrap;
import app.ads.HtmlCodec;
import app.ads.UnicodeUtils;
import app.util.Base64Codec;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Stack;

// 提取规则
public class ExtractRule {
    /**
     * These are the prefixes parse recognizes; "String" matches any step beginning with that word,
     * such as "String.replace[a@b]".
     */
    public static final String[] OPERATIONS = {
            "Base64.decode", "Base64.encode", "Unicode.decode",
            "Unicode.encode", "UrlCode.decode", "UrlCode.encode",
            "Html.decode", "Html.encode", "String"};

    public final String pattern;
    /**
     * Function names are held in outer-to-inner push order, so the top is the function applied
     * first.
     */
    public final Stack steps;

    public ExtractRule(String pattern, Stack steps) {
        this.pattern = pattern;
        this.steps = steps;
    }

    /**
     * Resolves an index expression against output: a "{text}" part becomes output.indexOf(text),
     * then the "+"-separated integers are summed. For output "id=42&x", "{=}+1" gives 2+1 = 3. Any
     * parse failure returns -1, which applySteps reads as "use the default bound".
     */
    public static int parseIndex(String expr, String output) {
        try {
            if (expr.contains("{")) {
                String param = expr.substring(expr.indexOf("{"), expr.indexOf("}") + 1);
                String value = param.substring(1, param.length() - 1);
                int index = output.indexOf(value);
                expr = expr.replace(param, String.valueOf(index));
            }
            int sum = 0;
            if (expr.contains("+")) {
                String[] array = expr.split("\\+");
                for (String str : array) {
                    sum += Integer.parseInt(str);
                }
            } else {
                sum = Integer.parseInt(expr);
            }
            return sum;
        } catch (Exception ignored) {
        }
        return -1;
    }

    /**
     * Steps run from the top of the stack down, which is innermost function first. A step starting
     * with "String" takes arguments between "[" and "]", separated by "@".
     */
    public static String applySteps(String str, Stack steps) {
        String output = str;
        for (int i = steps.size() - 1; i >= 0; i--) {
            String op = (String) steps.get(i);
            if (op.startsWith("String")) {
                String param = op.substring(op.indexOf("[") + 1, op.indexOf("]"));
                String[] args = AppBootstrap.splitIfContains(param, "@");
                // replaceAll is tested before replace because every "replaceAll" step also
                // contains "replace".
                if (op.contains("substring")) {
                    // Example: the op "String.substring[{=}+1@{&}]" on "id=42&x" gives start 3,
                    // end 5 and the result "42"; a failed start falls back to 0, a failed end to
                    // the full length.
                    int start = parseIndex(args[0], output);
                    if (start == -1) {
                        start = 0;
                    }
                    if (args.length == 2) {
                        int end = parseIndex(args[1], output);
                        if (end == -1) {
                            end = output.length();
                        }
                        output = output.substring(start, end);
                    } else {
                        output = output.substring(start);
                    }
                } else if (op.contains("replaceAll")) {
                    // replaceAll treats the first argument as a regex; with no second argument the
                    // matches are deleted.
                    if (args.length == 2) {
                        output = output.replaceAll(args[0], args[1]);
                    } else {
                        output = output.replaceAll(args[0], "");
                    }
                } else if (op.contains("replace")) {
                    if (args.length == 2) {
                        output = output.replace(args[0], args[1]);
                    } else {
                        output = output.replace(args[0], "");
                    }
                }
            }
            // String steps match no case here, so only the named codecs change output at this
            // point.
            switch (op) {
                case "Base64.decode":
                    output = Base64Codec.decode(output);
                    break;
                case "Base64.encode":
                    output = Base64Codec.encode(output);
                    break;
                case "Unicode.decode":
                    output = UnicodeUtils.unescapeUnicode(output);
                    break;
                case "Unicode.encode":
                    output = UnicodeUtils.escapeUnicode(output);
                    break;
                case "UrlCode.decode":
                    try {
                        output = URLDecoder.decode(output, "utf-8");
                    } catch (UnsupportedEncodingException e) {
                        try {
                            output = URLEncoder.encode(output, "gb2312");
                        } catch (UnsupportedEncodingException e2) {
                            e2.printStackTrace();
                        }
                    }
                    break;
                case "UrlCode.encode":
                    try {
                        output = URLEncoder.encode(output, "utf-8");
                    } catch (UnsupportedEncodingException e) {
                        try {
                            output = URLEncoder.encode(output, "gb2312");
                        } catch (UnsupportedEncodingException e2) {
                            e2.printStackTrace();
                        }
                    }
                    break;
                case "Html.decode":
                    output = HtmlCodec.decode(output);
                    break;
                case "Html.encode":
                    output = HtmlCodec.encode(output);
                    break;
            }
        }
        return output;
    }

    /**
     * Returns null for a null rule. Example: "Base64.decode(UrlCode.decode(x))" yields pattern "x"
     * and steps [Base64.decode, UrlCode.decode]; a rule with no known prefix yields itself and an
     * empty stack.
     */
    public static ExtractRule parse(String rule) {
        if (rule == null) {
            return null;
        }
        boolean isOp;
        Stack steps = new Stack<>();
        // One pass may strip several prefixes, since each later OPERATIONS entry is tested against
        // the already shortened rule; the loop repeats until a pass strips nothing.
        do {
            isOp = false;
            for (String op : OPERATIONS) {
                if (rule.startsWith(op)) {
                    int start = rule.indexOf("(");
                    String function = rule.substring(0, start);
                    rule = rule.substring(start + 1, rule.lastIndexOf(")"));
                    steps.push(function);
                    isOp = true;
                }
            }
        } while (isOp);
        return new ExtractRule(rule, steps);
    }

    public String getPattern() {
        return pattern;
    }

    public Stack getSteps() {
        return steps;
    }
}
