/*
 * Builds a single HTML report by replacing "<$name$>" markers in string templates with localized
 * text, inline base64 images, and computed CSS widths and arc angles. Each make...Page call fills
 * either a local copy of the detail template or the shared cover string, then writes the result to
 * its own temporary body file in the output directory. Pages therefore appear in the order the
 * calls are made. CSS rules gathered along the way pile up in styleStr, which saveFile writes
 * first, followed by every body file and the closing tags. saveFile must come last, because it
 * strips the style markers that later pages would still need.
 */
package html;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import util.Log;
import util.SerialUtil;
import util.Utils;

/**
 * One generator serves a single report. The cover string and the style string are changed in
 * place, so a second cover call finds its markers already replaced, and some style markers can
 * only be filled once.
 */
public class HtmlGenerator {

    private static final String TAG = HtmlGenerator.class.getSimpleName();
    /**
     * Prepended to every base64 image string so the result can go straight into an img src or a
     * marker as a data URI. Callers pass the bare base64 text without this prefix.
     */
    private static final String INLINE_IMAGE_PREFIX = "data:image/jpg;base64,";
    /**
     * The strings compared against HtmlDiagInfo.getModeName(). The same strings become CSS ids in
     * the generated rules, for example "#MODE_SKIN_PORE .bar-graph2-top", and, with "_RATING"
     * appended, the id of the star rating element.
     */
    public class ModeName {
        public static final String SKIN_HYDRATION = "MODE_SKIN_HYDRATION";
        public static final String SKIN_ELASTICITY = "MODE_SKIN_ELASTICITY";
        public static final String SKIN_SEBUM = "MODE_SKIN_SEBUM";
        public static final String SKIN_SEBUM_U = "MODE_SKIN_SEBUM_U";
        public static final String SKIN_SEBUM_T = "MODE_SKIN_SEBUM_T";
        public static final String SKIN_WRINKLE = "MODE_SKIN_WRINKLE";
        public static final String SKIN_PORE = "MODE_SKIN_PORE";
        public static final String SKIN_MELANIN = "MODE_SKIN_MELANIN";
        public static final String SKIN_HEMOGLOBIN = "MODE_SKIN_HEMOGLOBIN";
        public static final String SKIN_ACNE = "MODE_SKIN_ACNE";
        public static final String HAIR_LOSS = "MODE_HAIR_LOSS";
        public static final String HAIR_LOSS_FRONT = "MODE_HAIR_LOSS_FRONT";
        public static final String HAIR_LOSS_TEMPORAL = "MODE_HAIR_LOSS_TEMPORAL";
        public static final String HAIR_DENSITY = "MODE_HAIR_DENSITY";
        public static final String HAIR_SCALP_STATUS = "MODE_HAIR_SCALP_STATUS";
        public static final String HAIR_KERATIN_OF_SCALP = "MODE_HAIR_KERATIN_OF_SCALP";
        public static final String HAIR_EXPOSURE_OF_SCALP = "MODE_HAIR_EXPOSURE_OF_SCALP";
        public static final String HAIR_THICKNESS = "MODE_HAIR_THICKNESS";
        public static final String HAIR_PORE_STATUS = "MODE_HAIR_PORE_STATUS";
        public static final String HAIR_CUTICLE_STATUS = "MODE_HAIR_CUTICLE_STATUS";
    }

    /**
     * Style template that collects the CSS for every page. Markers such as <$bar-progress-style$>
     * are written back after each insertion so the next page can add its own rule, and
     * checkNotReplaceStyleId removes whatever is left.
     */
    private String styleStr = null;
    /**
     * Cover template, replaced in place. detailPageStr, by contrast, is copied into a local string
     * by each body page, so it can be reused for every detail page.
     */
    private String coverStr = null;
    private String detailPageStr = null;
    private String imageListPageStr = null;
    /**
     * Final output file. The style string, the body files and the closing tags are written to it
     * in that order.
     */
    private String saveFilePath = null;
    /**
     * Directory of the output file, where the temporary body files are created.
     */
    private String saveFileDirectory = null;
    /**
     * Absolute paths of the temporary page files, in creation order. Its size also gives the
     * number of the next body file and the page number shown on detail pages.
     */
    private ArrayList<String> bodyFileList = new ArrayList<String>();
    /**
     * Used only as the denominator of the "n / total" page label.
     */
    private int totalPageSize;
    /**
     * The directory is the text before the last File.separator, so "/data/report/out.html" gives
     * "/data/report". A path with no separator makes lastIndexOf return -1, and substring then
     * throws StringIndexOutOfBoundsException.
     */
    public HtmlGenerator(String saveFilePath, String styleStr, String coverStr, String detailPageStr, String imageListPageStr, int totalPageSize){
        this.saveFilePath = saveFilePath;
        int index = saveFilePath.lastIndexOf(File.separator);
        saveFileDirectory = saveFilePath.substring(0, index);
        this.styleStr = styleStr;
        this.coverStr = coverStr;
        this.detailPageStr = detailPageStr;
        this.imageListPageStr  = imageListPageStr;
        this.totalPageSize = totalPageSize;
    }

    /**
     * Creates body<N>.txt beside the output file, where N is the number of pages registered so far
     * (body0.txt, then body1.txt, and so on). An IOException is only printed, so the path is still
     * registered and returned for writing.
     */
    private String createBodyFile(){
        int pageSize = bodyFileList.size();
        File bodyFile =  new File(saveFileDirectory + File.separator + "body" + pageSize + ".txt");
        try {
            bodyFile.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
        }
        bodyFileList.add(bodyFile.getAbsolutePath());
        Log.e(TAG, "bodyFile:" + bodyFile.getAbsolutePath());
        return bodyFile.getAbsolutePath();
    }

    /**
     * Fills one hair detail page and writes it as the next body file. Most hair modes show one
     * taken image and one diagnosis image. Keratin and exposure add a third image when a second
     * diagnosis image exists. HAIR_LOSS shows two taken and two diagnosis images. Any other mode,
     * such as HAIR_LOSS_FRONT, returns before a file is created. Every list index read here must
     * exist, or get() throws IndexOutOfBoundsException.
     */
    public void makeHairBodyPage(HtmlDiagInfo info) {
        String modeName = info.getModeName();
        String pageTemplate = detailPageStr;
        HashMap<String, String> strMap = info.getStrMap();
        // String.replace throws NullPointerException when the replacement is null. strMap must
        // therefore hold every key read here and in the draw methods this page calls.
        pageTemplate = pageTemplate.replace("<$diag-title$>", strMap.get("<$diag-title$>"));
        // The page number is the count of existing body files plus one. If a cover page was
        // created first, the first detail page shows "2 / total".
        pageTemplate = pageTemplate.replace("<$page-number$>", String.format("%d / %d", bodyFileList.size() + 1, totalPageSize));
        String htmlImagePart = null;

        if (modeName.equals(ModeName.HAIR_SCALP_STATUS)) {
            htmlImagePart = getTwoImageTemplate(strMap, info.getOrgImageList().get(0), info.getDiagImageList().get(0));
        } else if (modeName.equals(ModeName.HAIR_DENSITY)) {
            htmlImagePart = getTwoImageTemplate(strMap, info.getOrgImageList().get(0), info.getDiagImageList().get(0));
        } else if (modeName.equals(ModeName.HAIR_THICKNESS)){
            htmlImagePart = getTwoImageTemplate(strMap, info.getOrgImageList().get(0), info.getDiagImageList().get(0));
        } else if  (modeName.equals(ModeName.HAIR_PORE_STATUS)){
            htmlImagePart = getTwoImageTemplate(strMap, info.getOrgImageList().get(0), info.getDiagImageList().get(0));
        } else if(modeName.equals(ModeName.HAIR_KERATIN_OF_SCALP) || modeName.equals(ModeName.HAIR_EXPOSURE_OF_SCALP)){
            // Only the keratin and exposure modes branch on the size of the diagnosis list. One
            // diagnosis image gives the two-image layout; two or more give the three-image layout,
            // using only the first two.
            if(info.getDiagImageList().size() > 1){
                htmlImagePart = getThreeImageTemplate(strMap, info.getOrgImageList().get(0), info.getDiagImageList().get(0), info.getDiagImageList().get(1));
            } else {
                htmlImagePart = getTwoImageTemplate(strMap, info.getOrgImageList().get(0), info.getDiagImageList().get(0));
            }
        } else if (modeName.equals(ModeName.HAIR_LOSS)){
            // Argument order matters: originals 0 and 1, then diagnosis images 0 and 1, which
            // getFourImageTemplate lays out as the front and temporal pairs.
            htmlImagePart = getFourImageTemplate(modeName, strMap, info.getOrgImageList().get(0), info.getOrgImageList().get(1), info.getDiagImageList().get(0), info.getDiagImageList().get(1));
        } else if(modeName.equals(ModeName.HAIR_CUTICLE_STATUS)){
            htmlImagePart = getTwoImageTemplate(strMap, info.getOrgImageList().get(0), info.getDiagImageList().get(0));
        }
        // Unmatched modes stop here, before any style rule is added or any file is produced.
        if(htmlImagePart == null)
            return;

        pageTemplate = pageTemplate.replace("<$diag-images$>", htmlImagePart);

        // The bar and star helpers append rules to styleStr as well as filling the page. Dropping
        // these calls would also leave this page's CSS out of the final file.
        pageTemplate = drawDetailPageBarProgressLayer(info, pageTemplate);
        pageTemplate = drawStar(info, pageTemplate);
        pageTemplate = drawDetailPageResultText(info, pageTemplate);

        // The body file is created only after the page is complete, so only pages that are
        // actually written take a page number.
        String filePath = createBodyFile();
        Utils.writeFileString(filePath, pageTemplate, false);
    }

    /**
     * Fills one skin detail page. Hydration and elasticity show a single diagnosis image and drop
     * the star and bar markup. Sebum shows four images with a two-bar U/T layout and no stars.
     * Pore, melanin, acne and wrinkle show two images with a bar and stars. Other modes, including
     * SKIN_HEMOGLOBIN and the separate sebum U and T modes, return without writing anything.
     */
    public void makeSkinBodyPage(HtmlDiagInfo info){
        String modeName = info.getModeName();
        String pageTemplate = detailPageStr;
        HashMap<String, String> strMap = info.getStrMap();
        pageTemplate = pageTemplate.replace("<$diag-title$>", strMap.get("<$diag-title$>"));
        pageTemplate = pageTemplate.replace("<$page-number$>", String.format("%d / %d", bodyFileList.size() + 1, totalPageSize));
        String htmlImagePart = null;

        if(modeName.equals(ModeName.SKIN_HYDRATION) || modeName.equals(ModeName.SKIN_ELASTICITY)){
            htmlImagePart = getOneImageTemplate(strMap, info.getDiagImageList().get(0));
            // This literal must match the template's star markup character for character. If it
            // does not, the star span stays on the page.
            pageTemplate = pageTemplate.replace("<span class=\"star-off\"><span class=\"star-on\" ></span></span>", "");
            pageTemplate = pageTemplate.replace("<$bar-progress$>", "");
        } else if(modeName.equals(ModeName.SKIN_SEBUM)){
            htmlImagePart = getFourImageTemplate(modeName, strMap, info.getOrgImageList().get(0), info.getOrgImageList().get(1), info.getDiagImageList().get(0), info.getDiagImageList().get(1));
            pageTemplate = pageTemplate.replace("<span class=\"star-off\"><span class=\"star-on\" ></span></span>", "");
            // The sebum bar writes its values into fixed usebum and tsebum markers in styleStr,
            // which are not written back. Only the first sebum page of a generator sets those
            // widths.
            pageTemplate = drawDetailPageSebumBarProgressLayer(info, pageTemplate);
        } else if(modeName.equals(ModeName.SKIN_PORE) ||
                modeName.equals(ModeName.SKIN_MELANIN) ||
                modeName.equals(ModeName.SKIN_ACNE) ||
                modeName.equals(ModeName.SKIN_WRINKLE)){
            // These four modes use the same single-bar and star layout as the hair modes, with
            // both average and diagnosis labels on the bar.
            htmlImagePart = getTwoImageTemplate(strMap, info.getOrgImageList().get(0), info.getDiagImageList().get(0));
            pageTemplate = drawDetailPageBarProgressLayer(info, pageTemplate);
            pageTemplate = drawStar(info, pageTemplate);
        }

        if(htmlImagePart == null)
            return;

        pageTemplate = pageTemplate.replace("<$diag-images$>", htmlImagePart);
        Log.e(TAG, "modeName:" + modeName);
        // The result text is filled for every accepted mode, after the mode-specific parts.
        pageTemplate = drawDetailPageResultText(info, pageTemplate);

        String filePath = createBodyFile();
        Utils.writeFileString(filePath, pageTemplate, false);
    }

    /**
     * Maps a class index to a bar width percentage in steps of about 100/7. Index 0 gives "14.28"
     * and index 3 gives "57.14". Index 6, any larger index and any negative index all give "100".
     */
    private String getHairLossProgressValue(int index) {
        if(index == 0){
            return "14.28";
        } else if(index == 1){
            return "28.57";
        } else if(index == 2){
            return "42.85";
        } else if(index == 3){
            return "57.14";
        } else if(index == 4){
            return "71.42";
        } else if(index == 5){
            return "85.71";
        } else
            return "100";
    }

    /**
     * Appends two width rules for this mode's bar to styleStr and replaces <$bar-progress$> with
     * the bar markup. For HAIR_LOSS, the top width treats the average value as a class index and
     * the bottom width uses the class index from strMap, both via getHairLossProgressValue. Other
     * modes use the average and first diagnosis values directly as percentages, so avg 62 and diag
     * 40 give widths 62% and 40%.
     */
    private String drawDetailPageBarProgressLayer(HtmlDiagInfo info, String pageTemplate){
        HashMap<String, String> strMap = info.getStrMap();
        StringBuilder barProgressStyleBuilder = new StringBuilder();
        barProgressStyleBuilder.append("#");
        barProgressStyleBuilder.append(info.getModeName());
        if(info.getModeName() == ModeName.HAIR_LOSS){
            barProgressStyleBuilder.append(" .bar-graph3-top {width:");
            barProgressStyleBuilder.append(getHairLossProgressValue(info.getAvgValue()));
        } else {
            barProgressStyleBuilder.append(" .bar-graph2-top {width:");
            barProgressStyleBuilder.append(info.getAvgValue());
        }
        barProgressStyleBuilder.append("%;}");

        barProgressStyleBuilder.append("#");
        barProgressStyleBuilder.append(info.getModeName());
        if(info.getModeName() == ModeName.HAIR_LOSS){
            barProgressStyleBuilder.append(" .bar-graph3-bottom {width:");
            Log.e(TAG, "hair loss progress value:" + strMap.get("<$hair-loss-progress-value$>"));
            // The map value must be integer text. A null or non-numeric value makes
            // Integer.valueOf throw NumberFormatException.
            int classIndex = Integer.valueOf(strMap.get("<$hair-loss-progress-value$>"));
            barProgressStyleBuilder.append(getHairLossProgressValue(classIndex));
        } else {
            barProgressStyleBuilder.append(" .bar-graph2-bottom {width:");
            barProgressStyleBuilder.append(info.getDiagValue1());
        }
        barProgressStyleBuilder.append("%;}");
        barProgressStyleBuilder.append("\n");
        // The marker is written back after the new rules so the next page's call appends after
        // them. checkNotReplaceStyleId removes the last copy before saving.
        barProgressStyleBuilder.append("<$bar-progress-style$>");

        styleStr = styleStr.replace("<$bar-progress-style$>", barProgressStyleBuilder.toString());

        // Hair modes get a bar with only the diagnosis label; skin modes get one with both average
        // and diagnosis labels. The number of %s slots must match the argument lists chosen at the
        // return below: three for hair, five for the rest.
        String progressStyleFormat = null;
        if(info.getModeName() == ModeName.HAIR_LOSS){
            progressStyleFormat =
                    "<div class=\"bar-graph3-bg\" id=\"%s\">\n" +
                            "\t\t\t<span class=\"bar-graph3-bottom\"><div class=\"%s\">%s</div></span>\n" +
                            "\t\t</div>";
        } else if(info.getModeName() == ModeName.HAIR_SCALP_STATUS || info.getModeName() == ModeName.HAIR_DENSITY
                || info.getModeName() == ModeName.HAIR_KERATIN_OF_SCALP || info.getModeName() == ModeName.HAIR_EXPOSURE_OF_SCALP
                || info.getModeName() == ModeName.HAIR_THICKNESS || info.getModeName() == ModeName.HAIR_PORE_STATUS
                || info.getModeName() == ModeName.HAIR_CUTICLE_STATUS){
            progressStyleFormat =
                    "<div class=\"bar-graph2-bg\" id=\"%s\">\n" +
                            "\t\t\t<span class=\"bar-graph2-bottom\"><div class=\"%s\">%s</div></span>\n" +
                            "\t\t</div>";
        }
        else {
            progressStyleFormat =
                    "<div class=\"bar-graph2-bg\" id=\"%s\">\n" +
                            "\t\t\t<span class=\"bar-graph2-top\"><div class=\"%s\">%s</div></span>\n" +
                            "\t\t\t<span class=\"bar-graph2-bottom\"><div class=\"%s\">%s</div></span>\n" +
                            "\t\t</div>";
        }
        // A label sits on the left of the bar when its value passes the threshold and on the right
        // otherwise. For HAIR_LOSS the average threshold is class 3; elsewhere it is 50.
        String avgClass = null;
        String diagClass = null;
        if(info.getModeName() == ModeName.HAIR_LOSS){
            if(info.getAvgValue() > 3)
                avgClass = "label-top-left";
            else
                avgClass = "label-top-right";
        } else {
            if(info.getAvgValue() > 50)
                avgClass = "label-top-left";
            else
                avgClass = "label-top-right";
        }

        // A diagnosis value of 50 still counts as the right side; 51 moves the label to the left.
        if(info.getDiagValue1() > 50)
            diagClass = "label-bottom-left";
        else
            diagClass = "label-bottom-right";
        String avgLabel = null;
        String diagLabel = null;

        // The numeric entity goes after the label text when the label sits on the left, and before
        // it when the label sits on the right. For example, avg 62 gives the label text followed
        // by " &#8600;".
        if(info.getAvgValue() > 50){
            avgLabel = strMap.get("bar_progress_avg_label") + " &#8600;";
        } else {
            avgLabel = "&#8601; " + strMap.get("bar_progress_avg_label");
        }

        if(info.getDiagValue1() > 50){
            diagLabel = strMap.get("bar_progress_diag_label_1") + " &#8599;";
        } else {
            diagLabel = "&#8598; " + strMap.get("bar_progress_diag_label_1");
        }

        // This mode list must match the hair list above. Otherwise the five-slot format would
        // receive only three arguments, and String.format would throw
        // MissingFormatArgumentException.
        if(info.getModeName() == ModeName.HAIR_LOSS || info.getModeName() == ModeName.HAIR_SCALP_STATUS
                || info.getModeName() == ModeName.HAIR_DENSITY || info.getModeName() == ModeName.HAIR_KERATIN_OF_SCALP
                || info.getModeName() == ModeName.HAIR_EXPOSURE_OF_SCALP || info.getModeName() == ModeName.HAIR_THICKNESS
                || info.getModeName() == ModeName.HAIR_PORE_STATUS || info.getModeName() == ModeName.HAIR_CUTICLE_STATUS
                ) {
            return pageTemplate.replace("<$bar-progress$>",
                    String.format(progressStyleFormat, info.getModeName(), diagClass, diagLabel));
        } else {
            return pageTemplate.replace("<$bar-progress$>",
                    String.format(progressStyleFormat, info.getModeName(), avgClass, avgLabel, diagClass, diagLabel));
        }
    }

    /**
     * Fills the two-bar U-zone/T-zone layout of the sebum detail page. Both bars share the single
     * average value; diagValue1 drives the U bar and diagValue2 the T bar. The widths go into
     * fixed style markers rather than into appended rules.
     */
    private String drawDetailPageSebumBarProgressLayer(HtmlDiagInfo info, String pageTemplate){
        HashMap<String, String> strMap = info.getStrMap();

        styleStr = styleStr.replace("<$usebum-bar-progress-avg-value$>", String.valueOf(info.getAvgValue()));
        styleStr = styleStr.replace("<$tsebum-bar-progress-avg-value$>", String.valueOf(info.getAvgValue()));
        styleStr = styleStr.replace("<$usebum-bar-progress-diag-value$>", String.valueOf(info.getDiagValue1()));
        styleStr = styleStr.replace("<$tsebum-bar-progress-diag-value$>", String.valueOf(info.getDiagValue2()));


        // Eight %s slots: class and label for the top and bottom of the usebum bar, then the same
        // four for the tsebum bar.
        String progressStyleFormat =
                "<div class=\"bar-graph3-bg\" id=\"usebum\">\n" +
                        "\t\t\t<span class=\"bar-graph3-top\"><div class=\"%s\">%s</div></span>\n" +
                        "\t\t\t<span class=\"bar-graph3-bottom\"><div class=\"%s\">%s</div></span>\n" +
                        "\t\t</div>\n"+
                        "        <div class=\"bar-graph3-bg\" id=\"tsebum\">\n" +
                        "\t\t\t<span class=\"bar-graph3-top\"><div class=\"%s\">%s</div></span>\n" +
                        "\t\t\t<span class=\"bar-graph3-bottom\"><div class=\"%s\">%s</div></span>\n" +
                        "\t\t</div>\n"+
                        "        <div style=\"clear:left;\"></div>";

        String avgClass = null;
        String diagClass1 = null;
        String diagClass2 = null;

        // Same left/right rule as the single bar: above 50 the label goes left, 50 or less it goes
        // right.
        if(info.getAvgValue() > 50)
            avgClass = "label-top-left";
        else
            avgClass = "label-top-right";

        if(info.getDiagValue1() > 50)
            diagClass1 = "label-bottom-left";
        else
            diagClass1 = "label-bottom-right";

        if(info.getDiagValue2() > 50)
            diagClass2 = "label-bottom-left";
        else
            diagClass2 = "label-bottom-right";


        String avgLabel = null;
        String diagLabel1 = null;
        String diagLabel2 = null;

        if(info.getAvgValue() > 50){
            avgLabel = strMap.get("bar_progress_avg_label") + " &#8600;";
        } else {
            avgLabel = "&#8601; " + strMap.get("bar_progress_avg_label");
        }

        if(info.getDiagValue1() > 50){
            diagLabel1 = strMap.get("bar_progress_diag_label_1") + " &#8599;";
        } else {
            diagLabel1 = "&#8598; " + strMap.get("bar_progress_diag_label_1");
        }

        // The T bar's diagnosis label uses its own key, bar_progress_diag_label_2. The average
        // label is shared by both bars.
        if(info.getDiagValue2() > 50){
            diagLabel2 = strMap.get("bar_progress_diag_label_2") + " &#8599;";
        } else {
            diagLabel2 = "&#8598; " + strMap.get("bar_progress_diag_label_2");
        }

        return pageTemplate.replace("<$bar-progress$>",
                String.format(progressStyleFormat, avgClass, avgLabel, diagClass1, diagLabel1, avgClass, avgLabel , diagClass2, diagLabel2));
    }

    /**
     * Sets the star fill width to level times 20 percent, so level 3 fills 60% and level 5 fills
     * 100%. The rule is scoped to the id modeName_RATING, which is also written into the page's
     * rating id marker. The style marker is written back so the next page can add its rule.
     */
    private String drawStar(HtmlDiagInfo info, String pageTemplate){

        info.getStrMap();
        StringBuilder ratingStyleBuilder = new StringBuilder();
        ratingStyleBuilder.append("#");
        ratingStyleBuilder.append(info.getModeName() + "_RATING");
        ratingStyleBuilder.append(" .star-on {width:");
        ratingStyleBuilder.append(info.getLevel() * 20);
        ratingStyleBuilder.append("%;}");
        ratingStyleBuilder.append("\n");
        ratingStyleBuilder.append("<$diag-rating-style$>");

        styleStr = styleStr.replace("<$diag-rating-style$>", ratingStyleBuilder.toString());

        pageTemplate = pageTemplate.replace("<$diag-rating-id$>", info.getModeName()+"_RATING");
        return pageTemplate;
    }

    /**
     * Replaces the rating title, level label and description. Hydration and elasticity take their
     * description from their own keys instead of the shared description key. A missing
     * <$diag-ext-value$> entry removes that marker; a present entry is wrapped in a result-text
     * div.
     */
    private String drawDetailPageResultText(HtmlDiagInfo info, String pageTemplate){
        HashMap<String, String> strMap = info.getStrMap();
        pageTemplate = pageTemplate.replace("<$rating-title$>", strMap.get("<$rating-title$>"));
        pageTemplate = pageTemplate.replace("<$diag-rating-level-label$>", strMap.get("<$diag-rating-level-label$>"));

        String modeName = info.getModeName();

        if(modeName.equals(ModeName.SKIN_HYDRATION)){
            String hydrationDesc = strMap.get("hydration_only_desc");
            pageTemplate = pageTemplate.replace("<$diag-rating-desc$>", hydrationDesc);
        } else if(modeName.equals(ModeName.SKIN_ELASTICITY)){
            String elasticityDesc = strMap.get("elasticity_only_desc");
            pageTemplate = pageTemplate.replace("<$diag-rating-desc$>", elasticityDesc);
        } else {
            pageTemplate = pageTemplate.replace("<$diag-rating-desc$>", strMap.get("<$diag-rating-desc$>"));
        }

        if (strMap.get("<$diag-ext-value$>") == null){
            pageTemplate = pageTemplate.replace("<$diag-ext-value$>", "");
        } else {
            String strFormat = "<div class=\"result-text\">%s</div>";
            pageTemplate = pageTemplate.replace("<$diag-ext-value$>", String.format(strFormat, strMap.get("<$diag-ext-value$>")));
        }

        return pageTemplate;
    }

    /**
     * The single image is fixed at 640 by 480 and captioned with the diagnosis text.
     */
    private String getOneImageTemplate(HashMap<String, String> strMap, String imageBase64){
        String template = "<div class=\"image-view1\"> \n" +
                "<img src=\"%s\" width=\"640\" height=\"480\"><br/>[%s]\n" +
                "<hr class=\"seperater-t\">\n" +
                "</div>";
        return String.format(template, INLINE_IMAGE_PREFIX + imageBase64, strMap.get("diagnosis_image_text"));
    }

    /**
     * The first image is the taken photo and the second the diagnosis image, each captioned from
     * strMap.
     */
    private String getTwoImageTemplate(HashMap<String, String> strMap, String firstImageBase64, String secondImageBase64){
        String template = "<div class=\"image-view2\">  \n" +
                "     \t <ul>\n" +
                "            <li id=\"taken-image\"><img src=\"%s\"><br/>[%s]</li>\n" +
                "            <li id=\"diagnosis-image\"><img src=\"%s\" ><br/>[%s]</li>\n" +
                "        </ul>\n" +
                "        <hr class=\"seperater-t\">\n" +
                "\t</div>";

        return String.format(template, INLINE_IMAGE_PREFIX + firstImageBase64, strMap.get("taken_image_text"), INLINE_IMAGE_PREFIX + secondImageBase64, strMap.get("diagnosis_image_text"));
    }
    /**
     * Adds a third "compare" image after the taken and diagnosis images, with its own caption key.
     */
    private String getThreeImageTemplate(HashMap<String, String> strMap, String firstImageBase64, String secondImageBase64, String thirdImageBase64){
        String template = "<div class=\"image-view3\">\n" +
                "    <ul>\n" +
                "        <li id=\"taken-image\"><img src=\"%s\"><br/>[%s]</li>\n" +
                "        <li id=\"diagnosis-image\"><img src=\"%s\" ><br/>[%s]</li>\n" +
                "        <li id=\"compare-image\"><img src=\"%s\" ><br/>[%s]</li>\n" +
                "    </ul>\n" +
                "    <hr class=\"seperater-t\">\n" +
                "</div>";
        return String.format(template, INLINE_IMAGE_PREFIX + firstImageBase64, strMap.get("taken_image_text"),
                INLINE_IMAGE_PREFIX + secondImageBase64, strMap.get("diagnosis_image_text"),
                INLINE_IMAGE_PREFIX + thirdImageBase64, strMap.get("compare_image_text"));
    }
    /**
     * Builds two rows of two images. For HAIR_LOSS, the first row holds the front and temporal
     * photos, and the second row holds their diagnosis images with a grey border. For other modes,
     * both rows use the unbordered layout, captioned as taken or diagnosis image followed by the
     * U-zone or T-zone text.
     */
    private String getFourImageTemplate(String modeName, HashMap<String, String> strMap, String firstImageBase64, String secondImageBase64, String thirdImageBase64, String fourthImageBase64){
        String template1 = "<div class=\"image-view2\">  \n" +
                "     \t <ul>\n" +
                "            <li id=\"taken-image\"><img src=\"%s\"><br/>[%s]</li>\n" +
                "            <li id=\"diagnosis-image\"><img src=\"%s\" ><br/>[%s]</li>\n" +
                "        </ul>\n" +
                "        <hr class=\"seperater-t\">\n" +
                "\t</div>";
        String template2 = "<div class=\"image-view2\">  \n" +
                "     \t <ul>\n" +
                "            <li id=\"taken-image\"><img style=\"border: 1px solid #cccccc\" src=\"%s\"><br/>[%s]</li>\n" +
                "            <li id=\"diagnosis-image\"><img style=\"border: 1px solid #cccccc\" src=\"%s\" ><br/>[%s]</li>\n" +
                "        </ul>\n" +
                "        <hr class=\"seperater-t\">\n" +
                "\t</div>";

        if(modeName.equals(ModeName.HAIR_LOSS)){
            return String.format(template1, INLINE_IMAGE_PREFIX + firstImageBase64, strMap.get("front_image_text"), INLINE_IMAGE_PREFIX + secondImageBase64, strMap.get("temporal_image_text")) +
                    String.format(template2, INLINE_IMAGE_PREFIX + thirdImageBase64, strMap.get("front_diag_image_text"), INLINE_IMAGE_PREFIX + fourthImageBase64, strMap.get("temporal_diag_image_text"));
        } else {
            return String.format(template1, INLINE_IMAGE_PREFIX + firstImageBase64, strMap.get("taken_image_text") + " / " + strMap.get("uzone_text"), INLINE_IMAGE_PREFIX + secondImageBase64, strMap.get("taken_image_text") + " / " + strMap.get("tzone_text")) +
                    String.format(template1, INLINE_IMAGE_PREFIX + thirdImageBase64, strMap.get("diagnosis_image_text") + " / " + strMap.get("uzone_text"), INLINE_IMAGE_PREFIX + fourthImageBase64, strMap.get("diagnosis_image_text") + " / " + strMap.get("tzone_text"));
        }
    }

    /**
     * Fills the cover with the hair loss, density and polygon graph sections and writes it as the
     * next body file; called before any detail page, it becomes page 1. The title replaces a
     * marker in styleStr, not in the cover. Only customer fields are HTML-escaped; labels and
     * descriptions from strMap are inserted as they are.
     */
    public void makeHair2CoverPage(String appName, HtmlHairCoverInfo info) {
        HashMap<String, String> strMap = info.getStrMap();

        styleStr = styleStr.replace("<$html-title$>", appName);

        coverStr = coverStr.replace("<$hair-solutionist$>", strMap.get("<$hair-solutionist$>"));
        coverStr = coverStr.replace("<$summary-title$>", strMap.get("<$summary-title$>"));
        coverStr = coverStr.replace("<$profile-image$>", INLINE_IMAGE_PREFIX + info.getProfileImageBase64());
        coverStr = coverStr.replace("<$name-label$>", strMap.get("<$name-label$>"));
        coverStr = coverStr.replace("<$age-label$>", strMap.get("<$age-label$>"));
        coverStr = coverStr.replace("<$gender-label$>", strMap.get("<$gender-label$>"));
        coverStr = coverStr.replace("<$date-label$>", strMap.get("<$date-label$>"));

        // Escaping turns markup characters in customer-entered values into entities. A null value
        // still reaches replace as null and throws NullPointerException.
        coverStr = coverStr.replace("<$customer-name$>", escapeHtml(strMap.get("<$customer-name$>")));
        coverStr = coverStr.replace("<$customer-age$>", escapeHtml(strMap.get("<$customer-age$>")));
        coverStr = coverStr.replace("<$customer-gender$>", escapeHtml(strMap.get("<$customer-gender$>")));
        coverStr = coverStr.replace("<$diagnosis-date$>", escapeHtml(strMap.get("<$diagnosis-date$>")));

        // The hair loss type image value is placed into the style string, not the cover.
        styleStr = styleStr.replace("<$hair-loss-type-image$>", strMap.get("<$hair-loss-type-image$>"));

        // Each draw step replaces its own cover and style markers. The order only matters for
        // markers that more than one step shares.
        drawHairLossLayer(info, strMap);
        drawHairDensityLayer(info, strMap);
        drawHairPolygonGraphLayer(info, strMap);

        String filePath = createBodyFile();
        Utils.writeFileString(filePath, coverStr, false);
    }
    /**
     * Same cover fill as makeHair2CoverPage, but with no density section.
     */
    public void makeHair3CoverPage(String appName, HtmlHairCoverInfo info) {
        HashMap<String, String> strMap = info.getStrMap();

        styleStr = styleStr.replace("<$html-title$>", appName);

        coverStr = coverStr.replace("<$hair-solutionist$>", strMap.get("<$hair-solutionist$>"));
        coverStr = coverStr.replace("<$summary-title$>", strMap.get("<$summary-title$>"));
        coverStr = coverStr.replace("<$profile-image$>", INLINE_IMAGE_PREFIX + info.getProfileImageBase64());
        coverStr = coverStr.replace("<$name-label$>", strMap.get("<$name-label$>"));
        coverStr = coverStr.replace("<$age-label$>", strMap.get("<$age-label$>"));
        coverStr = coverStr.replace("<$gender-label$>", strMap.get("<$gender-label$>"));
        coverStr = coverStr.replace("<$date-label$>", strMap.get("<$date-label$>"));

        coverStr = coverStr.replace("<$customer-name$>", escapeHtml(strMap.get("<$customer-name$>")));
        coverStr = coverStr.replace("<$customer-age$>", escapeHtml(strMap.get("<$customer-age$>")));
        coverStr = coverStr.replace("<$customer-gender$>", escapeHtml(strMap.get("<$customer-gender$>")));
        coverStr = coverStr.replace("<$diagnosis-date$>", escapeHtml(strMap.get("<$diagnosis-date$>")));

        styleStr = styleStr.replace("<$hair-loss-type-image$>", strMap.get("<$hair-loss-type-image$>"));

        drawHairLossLayer(info, strMap);
        drawHairPolygonGraphLayer(info, strMap);

        String filePath = createBodyFile();
        Utils.writeFileString(filePath, coverStr, false);
    }

    /**
     * Fills the skin cover with the trouble, sebum, optional sensitivity and polygon graph
     * sections, then writes it as the next body file.
     */
    public void makeSkinCoverPage(String appName, HtmlSkinCoverInfo info){
        HashMap<String, String> strMap = info.getStrMap();

        styleStr = styleStr.replace("<$html-title$>", appName);

        coverStr = coverStr.replace("<$skin-solutionist$>", strMap.get("<$skin-solutionist$>"));
        coverStr = coverStr.replace("<$summary-title$>", strMap.get("<$summary-title$>"));
        coverStr = coverStr.replace("<$profile-image$>", INLINE_IMAGE_PREFIX +info.getProfileImageBase64());
        coverStr = coverStr.replace("<$name-label$>", strMap.get("<$name-label$>"));
        coverStr = coverStr.replace("<$age-label$>", strMap.get("<$age-label$>"));
        coverStr = coverStr.replace("<$gender-label$>", strMap.get("<$gender-label$>"));
        coverStr = coverStr.replace("<$date-label$>", strMap.get("<$date-label$>"));

        coverStr = coverStr.replace("<$customer-name$>", escapeHtml(strMap.get("<$customer-name$>")));
        coverStr = coverStr.replace("<$customer-age$>", escapeHtml(strMap.get("<$customer-age$>")));
        coverStr = coverStr.replace("<$customer-gender$>", escapeHtml(strMap.get("<$customer-gender$>")));
        coverStr = coverStr.replace("<$diagnosis-date$>", escapeHtml(strMap.get("<$diagnosis-date$>")));

        drawTroubleLayer(info, strMap);
        drawSebumLayer(info, strMap);
        // The sensitivity section is skipped when SerialUtil reports the sub-vendor "China".
        if(SerialUtil.getSubVendor().equals("China") == false){
            drawSensitivityLayer(info, strMap);
        }
        drawSkinPolygonGraphLayer(info, strMap);
        String filePath = createBodyFile();
        Utils.writeFileString(filePath, coverStr, false);
    }

    /**
     * Fills the trouble section text and converts the trouble percentage into two half-arc angles
     * in styleStr.
     */
    private void drawTroubleLayer(HtmlSkinCoverInfo info, HashMap<String, String> strMap){
        coverStr = coverStr.replace("<$trouble-label$>",  strMap.get("<$trouble-label$>") + " ");
        coverStr = coverStr.replace("<$trouble-result-label$>", strMap.get("<$trouble-result-label$>"));
        String hydrationDesc = strMap.get("trouble_only_desc");
        coverStr = coverStr.replace("<$trouble-desc$>", hydrationDesc);
        String hydrationCircleLabel = String.format("<p class=\"center-result-inner\"><br/><br/><br/><span class=\"center-text\">%s</span></p>", strMap.get("trouble_text"));
        coverStr = coverStr.replace("<$trouble-circle-label$>", hydrationCircleLabel);

        int trouble = info.getTroubleValue();
        Log.e(TAG, "trouble:" + trouble);
        // Zero writes both angles as 0, which the formula below would also produce.
        if(trouble == 0){
            styleStr = styleStr.replace("<$trouble-progress-degree1$>", "0");
            styleStr = styleStr.replace("<$trouble-progress-degree2$>", "0");
        } else {
            // the circle is drawn as two half arcs of up to 180 degrees each
            int length = (int) (trouble * 0.01 * 360);
            // Example: trouble 75 gives length 270, split into 180 for the first half arc and 90
            // for the second. Trouble 30 gives 108 and 0. The cast truncates, so 33 gives 118.
            styleStr = styleStr.replace("<$trouble-progress-degree1$>", String.valueOf(Math.min(length, 180)));
            styleStr = styleStr.replace("<$trouble-progress-degree2$>", String.valueOf(Math.max(length - 180, 0)));
        }
    }
    /**
     * Uses the same angle split as the trouble section, fed from the sensitivity value; 50 gives
     * 180 and 0.
     */
    private void drawSensitivityLayer(HtmlSkinCoverInfo info, HashMap<String, String> strMap){
        coverStr = coverStr.replace("<$sensitivity-label$>",  strMap.get("<$sensitivity-label$>") + " ");
        coverStr = coverStr.replace("<$sensitivity-result-label$>", strMap.get("<$sensitivity-result-label$>"));
        String sensitivityDesc = strMap.get("<$sensitivity-desc$>");
        coverStr = coverStr.replace("<$sensitivity-desc$>", sensitivityDesc);
        String sensitivityCircleLabel = String.format("<p class=\"center-result-inner\"><br/><br/><br/><span class=\"center-text\">%s</span></p>", strMap.get("sensitivity_text") );
        coverStr = coverStr.replace("<$sensitivity-circle-label$>", sensitivityCircleLabel);

        int sensitivity = info.getSensitivityValue();
        if(sensitivity == 0){
            styleStr = styleStr.replace("<$sensitivity-progress-degree1$>", "0");
            styleStr = styleStr.replace("<$sensitivity-progress-degree2$>", "0");
        }else {
            int length = (int) (sensitivity * 0.01 * 360);
            styleStr = styleStr.replace("<$sensitivity-progress-degree1$>", String.valueOf(Math.min(length, 180)));
            styleStr = styleStr.replace("<$sensitivity-progress-degree2$>", String.valueOf(Math.max(length - 180, 0)));

        }
    }

    /**
     * Fills the sebum section. The U and T zone circles use the same two-arc split as trouble. The
     * bars take their average values from strMap and their diagnosis values from the info. Each
     * bar label is placed left or right by the 50 threshold.
     */
    private void drawSebumLayer(HtmlSkinCoverInfo info, HashMap<String, String> strMap) {
        int uValue = info.getSebumUvalue();
        int tValue = info.getSebumTvalue();

        coverStr = coverStr.replace("<$uzone-label$>", strMap.get("<$uzone-label$>"));
        coverStr = coverStr.replace("<$tzone-label$>", strMap.get("<$tzone-label$>"));
        coverStr = coverStr.replace("<$uzone-result-value$>", strMap.get("<$uzone-result-value$>"));
        coverStr = coverStr.replace("<$tzone-result-value$>", strMap.get("<$tzone-result-value$>"));
        coverStr = coverStr.replace("<$skin-type-label$>", strMap.get("<$skin-type-label$>"));
        coverStr = coverStr.replace("<$skin-type-result-label$>", strMap.get("<$skin-type-result-label$>"));
        coverStr = coverStr.replace("<$sebum-desc$>", strMap.get("<$sebum-desc$>"));
        String sebumCircleLabel = String.format("<p class=\"center-result-inner\"><br/><br/><br/><span class=\"center-text\">%s</span></p>", strMap.get("sebum_text"));
        coverStr = coverStr.replace("<$sebum-circle-label$>", sebumCircleLabel);

        // Average widths come from strMap as text and diagnosis widths from the info's int values,
        // all into fixed markers.
        styleStr = styleStr.replace("<$main-usebum-bar-progress-avg-value$>", strMap.get("<$main-usebum-bar-progress-avg-value$>"));
        styleStr = styleStr.replace("<$main-usebum-bar-progress-diag-value$>", String.valueOf(uValue));
        styleStr = styleStr.replace("<$main-tsebum-bar-progress-avg-value$>", strMap.get("<$main-tsebum-bar-progress-avg-value$>"));
        styleStr = styleStr.replace("<$main-tsebum-bar-progress-diag-value$>", String.valueOf(tValue));

        if(uValue == 0) {
            styleStr = styleStr.replace("<$usebum-progress-degree1$>", "0");
            styleStr = styleStr.replace("<$usebum-progress-degree2$>", "0");
        } else {
            // A U value of 60 gives length 216, split into 180 and 36.
            int length = (int) (uValue * 0.01 * 360);
            styleStr = styleStr.replace("<$usebum-progress-degree1$>", String.valueOf(Math.min(length, 180)));
            styleStr = styleStr.replace("<$usebum-progress-degree2$>", String.valueOf(Math.max(length - 180, 0)));
        }

        if (tValue == 0) {
            styleStr = styleStr.replace("<$tsebum-progress-degree1$>", "0");
            styleStr = styleStr.replace("<$tsebum-progress-degree2$>", "0");
        } else {
            int length = (int) (tValue * 0.01 * 360);
            styleStr = styleStr.replace("<$tsebum-progress-degree1$>", String.valueOf(Math.min(length, 180)));
            styleStr = styleStr.replace("<$tsebum-progress-degree2$>", String.valueOf(Math.max(length - 180, 0)));
        }
        // The average text must parse as an integer; absent or non-numeric text throws
        // NumberFormatException.
        int sebumUavg = Integer.valueOf(strMap.get("<$main-usebum-bar-progress-avg-value$>"));
        if( sebumUavg <= 50) {
            coverStr = coverStr.replace("<$usebum-avg-progress-direction$>", "label-top-right");
            coverStr = coverStr.replace("<$usebum-avg-progress-value$>", "&#8601; " + strMap.get("<$usebum-avg-progress-value$>") );
        } else {
            coverStr = coverStr.replace("<$usebum-avg-progress-direction$>", "label-top-left");
            coverStr = coverStr.replace("<$usebum-avg-progress-value$>", strMap.get("<$usebum-avg-progress-value$>") + " &#8600;");
        }
        // 50 or less keeps the label on the right with the entity in front; 51 and above moves it
        // left with the entity after.
        if(uValue <= 50) {
            coverStr = coverStr.replace("<$usebum-diag-progress-direction$>", "label-bottom-right");
            coverStr = coverStr.replace("<$usebum-diag-progress-value$>", "&#8598; " + strMap.get("<$usebum-diag-progress-value$>") );
        } else {
            coverStr = coverStr.replace("<$usebum-diag-progress-direction$>", "label-bottom-left");
            coverStr = coverStr.replace("<$usebum-diag-progress-value$>", strMap.get("<$usebum-diag-progress-value$>") + " &#8599;");
        }

        int sebumTavg = Integer.valueOf(strMap.get("<$main-tsebum-bar-progress-avg-value$>"));
        if( sebumTavg <= 50) {
            coverStr = coverStr.replace("<$tsebum-avg-progress-direction$>", "label-top-right");
            coverStr = coverStr.replace("<$tsebum-avg-progress-value$>", "&#8601; " + strMap.get("<$tsebum-avg-progress-value$>") );
        } else {
            coverStr = coverStr.replace("<$tsebum-avg-progress-direction$>", "label-top-left");
            coverStr = coverStr.replace("<$tsebum-avg-progress-value$>", strMap.get("<$tsebum-avg-progress-value$>") + " &#8600;");
        }
        if(tValue <= 50) {
            coverStr = coverStr.replace("<$tsebum-diag-progress-direction$>", "label-bottom-right");
            coverStr = coverStr.replace("<$tsebum-diag-progress-value$>", "&#8598; " + strMap.get("<$tsebum-diag-progress-value$>") );
        } else {
            coverStr = coverStr.replace("<$tsebum-diag-progress-direction$>", "label-bottom-left");
            coverStr = coverStr.replace("<$tsebum-diag-progress-value$>", strMap.get("<$tsebum-diag-progress-value$>") + " &#8599;");
        }
    }

    /**
     * Fills the hair loss circle. A value of zero shows the "none" text, an empty type and only a
     * line break before the closing div. Any other value sets the arc angles and uses the class
     * index from strMap to pick the marker position. Both branches supply the closing div through
     * the pointing label marker.
     */
    private void drawHairLossLayer(HtmlHairCoverInfo info, HashMap<String, String> strMap){
        coverStr = coverStr.replace("<$hair-loss-label$>", strMap.get("<$hair-loss-label$>"));

        int value = info.getHairLossResultValue();
        if(value == 0){
            styleStr = styleStr.replace("<$hair-loss-progress-degree1$>", "0");
            styleStr = styleStr.replace("<$hair-loss-progress-degree2$>", "0");
            coverStr = coverStr.replace("<$hair-loss-circle-label$>",  String.format("<p class=\"center-result-one-line\">%s</p>", strMap.get("none")));
            coverStr = coverStr.replace("<$hair-loss-type$>", "");
            coverStr = coverStr.replace("<$hair-loss-pointing-label$>", "<br/></div>");
        } else {
            // Seven positions, for class indexes 0 to 6. An index outside that range throws
            // ArrayIndexOutOfBoundsException. Index 2 places the marker at 43.
            final String PROGRESS_POSITION[] = {"14.5","29","43","57.1","71.5","85.5", "100"};
            int classIndex = Integer.valueOf(strMap.get("<$hair-loss-progress-value$>"));
            // A value of 40 gives length 144, so the angles are 144 and 0.
            int length = (int) (value * 0.01 * 360);
            styleStr = styleStr.replace("<$hair-loss-progress-degree1$>", String.valueOf(Math.min(length, 180)));
            styleStr = styleStr.replace("<$hair-loss-progress-degree2$>", String.valueOf(Math.max(length - 180, 0)));
            coverStr = coverStr.replace("<$hair-loss-circle-label$>", String.format("<p class=\"center-result\"><br/><span class=\"center-text\">%s</span><br>Class</p>", strMap.get("hair_loss_class")));
            coverStr = coverStr.replace("<$hair-loss-type$>", " : " + strMap.get("<$hair-loss-type$>"));
            styleStr = styleStr.replace("<$hair-loss-progress-value$>", PROGRESS_POSITION[classIndex]);
            coverStr = coverStr.replace("<$hair-loss-pointing-label$>", String.format("▲<br/>%s</div>",strMap.get("<$hair-loss-pointing-label$>")));
        }
        coverStr = coverStr.replace("<$hair-loss-desc$>", strMap.get("<$hair-loss-desc$>"));
    }

    /**
     * Fills the density section. Bar values and label sides work as in the sebum bars, and the
     * circle's angle shrinks as the value grows.
     */
    private void drawHairDensityLayer(HtmlHairCoverInfo info, HashMap<String, String> strMap){
        int value = info.getHairDensityValue();
        int extValue = info.getHairDensityExtValue();

        Log.e(TAG, "value:" + value);

        coverStr = coverStr.replace("<$density-label$>", strMap.get("<$density-label$>"));
        coverStr = coverStr.replace("<$density-unit$>", strMap.get("<$density-unit$>"));

        styleStr = styleStr.replace("<$density-bar-progress-avg-value$>", strMap.get("<$density-bar-progress-avg-value$>"));
        styleStr = styleStr.replace("<$density-bar-progress-diag-value$>", String.valueOf(value));
        // The average must be integer text; it decides only which side the average label sits on.
        int avgValue = Integer.valueOf(strMap.get("<$density-bar-progress-avg-value$>"));
        if(avgValue <= 50) {
            coverStr = coverStr.replace("<$avg-progress-direction$>", "label-top-right");
            coverStr = coverStr.replace("<$density-avg-progress-value$>", "&#8601; " + strMap.get("<$density-avg-progress-value$>"));
        } else {
            coverStr = coverStr.replace("<$avg-progress-direction$>", "label-top-left");
            coverStr = coverStr.replace("<$density-avg-progress-value$>", strMap.get("<$density-avg-progress-value$>") + " &#8600;");
        }
        if(value  <= 50) {
            coverStr = coverStr.replace("<$diag-progress-direction$>", "label-bottom-right");
            coverStr = coverStr.replace("<$density-diag-progress-value$>", "&#8598; " + strMap.get("<$density-diag-progress-value$>"));
        } else {
            coverStr = coverStr.replace("<$diag-progress-direction$>", "label-bottom-left");
            coverStr = coverStr.replace("<$density-diag-progress-value$>",  strMap.get("<$density-diag-progress-value$>") + " &#8599;");
        }

        // Zero leaves the circle empty and shows 0 as the extra value instead of extValue.
        if(value == 0){
            styleStr = styleStr.replace("<$density-progress-degree1$>", "0");
            styleStr = styleStr.replace("<$density-progress-degree2$>", "0");
            coverStr = coverStr.replace("<$density-ext-value$>", "0");
            coverStr = coverStr.replace("<$density-diag-progress-value$>", "");
        } else {
            // Inverted scale: value 1 gives 100 times 3.6, which is 360, split 180 and 180. Value
            // 50 gives 183, split 180 and 3. Value 100 gives 3.6, truncated to 3, split 3 and 0.
            int length = (int) ((101 - value) * 0.01 * 360);
            styleStr = styleStr.replace("<$density-progress-degree1$>", String.valueOf(Math.min(length, 180)));
            styleStr = styleStr.replace("<$density-progress-degree2$>", String.valueOf(Math.max(length - 180, 0)));
            coverStr = coverStr.replace("<$density-ext-value$>", String.valueOf(extValue));
        }

        coverStr = coverStr.replace("<$density-desc$>", strMap.get("<$density-desc$>"));
    }

    /**
     * Replaces the three legend labels and the graph image marker. The skin and hair versions
     * differ only in the info type they read.
     */
    private void drawSkinPolygonGraphLayer(HtmlSkinCoverInfo info, HashMap<String, String> strMap){
        coverStr = coverStr.replace("<$graph-legend-good$>", strMap.get("<$graph-legend-good$>"));
        coverStr = coverStr.replace("<$graph-legend-care-needed$>", strMap.get("<$graph-legend-care-needed$>"));
        coverStr = coverStr.replace("<$graph-legend-intensive$>", strMap.get("<$graph-legend-intensive$>"));

        coverStr = coverStr.replace("<$graph-img$>", INLINE_IMAGE_PREFIX + info.getGraphImageBase64());
    }

    private void drawHairPolygonGraphLayer(HtmlHairCoverInfo info, HashMap<String, String> strMap){
        coverStr = coverStr.replace("<$graph-legend-good$>", strMap.get("<$graph-legend-good$>"));
        coverStr = coverStr.replace("<$graph-legend-care-needed$>", strMap.get("<$graph-legend-care-needed$>"));
        coverStr = coverStr.replace("<$graph-legend-intensive$>", strMap.get("<$graph-legend-intensive$>"));

        coverStr = coverStr.replace("<$graph-img$>", INLINE_IMAGE_PREFIX + info.getGraphImageBase64());
    }

    /**
     * Fills style markers that no page consumed with "0" or an empty string, so no raw marker
     * reaches the output. It also removes the written-back rule markers, after which drawStar and
     * the bar layer can no longer add rules; it must therefore run after the last page is made.
     */
    private void checkNotReplaceStyleId(){
        styleStr = styleStr.replace("<$hair-loss-progress-value$>", "0");
        styleStr = styleStr.replace("<$diag-rating-style$>","");
        styleStr = styleStr.replace("<$hair-loss-bar-progress-avg-value$>", "0");
        styleStr = styleStr.replace("<$hair-loss-bar-progress-diag-value$>", "0");
        styleStr = styleStr.replace("<$bar-progress-style$>", "");
        styleStr = styleStr.replace("<$usebum-bar-progress-avg-value$>", "0");
        styleStr = styleStr.replace("<$usebum-bar-progress-diag-value$>", "0");
        styleStr = styleStr.replace("<$tsebum-bar-progress-avg-value$>", "0");
        styleStr = styleStr.replace("<$tsebum-bar-progress-diag-value$>", "0");
    }

    /**
     * Writes styleStr as the start of the output file, without appending. It then appends each
     * body file in creation order, deleting each one after it is copied, and ends with the closing
     * tags.
     */
    public void saveFile(){
        checkNotReplaceStyleId();
        Utils.writeFileString(saveFilePath, styleStr, false);


        for(int i = 0; i< bodyFileList.size(); ++i){
            String body = Utils.readFileAsString(bodyFileList.get(i));
            Utils.writeFileString(saveFilePath, body, true);

            // A body file is deleted only after its text has been appended, so a failed read still
            // leaves the file in place until this point.
            File bodyFile = new File(bodyFileList.get(i));
            bodyFile.delete();
        }


        closeTag(saveFilePath);
    }
    /**
     * Replaces the five HTML-special characters with entities, so a<b & "c" becomes a&lt;b &amp;
     * &quot;c&quot;. A null input comes back as null, and the caller's String.replace then throws
     * NullPointerException.
     */
    private static String escapeHtml(String text) {
        if (text == null)
            return null;
        StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Called after all bodies have been appended, so these tags are the last text in the output
     * file.
     */
    private void closeTag(String filePath){
        String closeTag = "</body></html>";
        Utils.writeFileString(filePath, closeTag, true);
    }

}
