/*
 * Draws an area chart of average hydration or elasticity across six age bands, from the teens to
 * the sixties, for the current skin type. The user's measured value is added as a second series in
 * their own band. initialize fills the localized band labels. initView then picks the measure,
 * draws the average series first, which also clears the chart, and adds the measured series after
 * it.
 */
package ui.controller;

import java.net.URL;
import java.util.Arrays;
import java.util.ResourceBundle;

import javafx.collections.FXCollections;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.chart.AreaChart;
import javafx.scene.chart.CategoryAxis;
import javafx.scene.chart.XYChart;

import ui.SharedData;
import ui.algorithm.SkinDefineData;

public class HydrationGraphController implements Initializable {
    private static final String TAG = HydrationGraphController.class.getSimpleName();

    @FXML
    private AreaChart<?, ?> hydrationChart;
    @FXML
    private CategoryAxis xHydrationAxis;
    /**
     * Placeholders that initialize replaces. The same strings serve as axis categories and as x
     * values, so average and measured points line up by label.
     */
    private String[] xCategories = {"", "", "", "", "", ""};

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        xCategories[0] = SharedData.getInstance().getResourceBundle().getString("Age10");
        xCategories[1] = SharedData.getInstance().getResourceBundle().getString("Age20");
        xCategories[2] = SharedData.getInstance().getResourceBundle().getString("Age30");
        xCategories[3] = SharedData.getInstance().getResourceBundle().getString("Age40");
        xCategories[4] = SharedData.getInstance().getResourceBundle().getString("Age50");
        xCategories[5] = SharedData.getInstance().getResourceBundle().getString("Age60");
    }

    /**
     * Average hydration comes from SkinDefineData for the current skin type at ages 10 through 60.
     */
    private void drawHydrationAvgData(){
        hydrationChart.getData().clear();
        SkinDefineData skinData = new SkinDefineData(SharedData.getInstance().getSkinType());
        xHydrationAxis.setCategories(FXCollections.observableArrayList(Arrays.asList(xCategories)));

        XYChart.Series seriesHydAvr = new XYChart.Series();
        seriesHydAvr.getData().add(new XYChart.Data(xCategories[0], skinData.getHydrationStandardValue(10)));
        seriesHydAvr.getData().add(new XYChart.Data(xCategories[1], skinData.getHydrationStandardValue(20)));
        seriesHydAvr.getData().add(new XYChart.Data(xCategories[2], skinData.getHydrationStandardValue(30)));
        seriesHydAvr.getData().add(new XYChart.Data(xCategories[3], skinData.getHydrationStandardValue(40)));
        seriesHydAvr.getData().add(new XYChart.Data(xCategories[4], skinData.getHydrationStandardValue(50)));
        seriesHydAvr.getData().add(new XYChart.Data(xCategories[5], skinData.getHydrationStandardValue(60)));

        hydrationChart.getData().addAll(seriesHydAvr);
    }

    private void drawElasticityAvgData(){
        hydrationChart.getData().clear();
        xHydrationAxis.setCategories(FXCollections.observableArrayList(Arrays.asList(xCategories)));

        SkinDefineData skinData = new SkinDefineData(SharedData.getInstance().getSkinType());

        XYChart.Series seriesElaAvr = new XYChart.Series();
        seriesElaAvr.getData().add(new XYChart.Data(xCategories[0], getElasticityValue(skinData.getHydrationStandardValue(10) ,10)));
        seriesElaAvr.getData().add(new XYChart.Data(xCategories[1], getElasticityValue(skinData.getHydrationStandardValue(20) ,20)));
        seriesElaAvr.getData().add(new XYChart.Data(xCategories[2], getElasticityValue(skinData.getHydrationStandardValue(30) ,30)));
        seriesElaAvr.getData().add(new XYChart.Data(xCategories[3], getElasticityValue(skinData.getHydrationStandardValue(40) ,40)));
        seriesElaAvr.getData().add(new XYChart.Data(xCategories[4], getElasticityValue(skinData.getHydrationStandardValue(50) ,50)));
        seriesElaAvr.getData().add(new XYChart.Data(xCategories[5], getElasticityValue(skinData.getHydrationStandardValue(60) ,60)));

        hydrationChart.getData().addAll(seriesElaAvr);
    }

    /**
     * Elasticity is hydration scaled by an age factor, truncated, then capped at 100. Hydration 60
     * at age 30 gives 60 * 1.1 * 0.85 = 56.1, so 56; at age 10 it gives 76.
     */
    private double getElasticityValue(double hydration, int age) {
        int elasticity = (int)(hydration * ((170 - age*2)/100.0) * 0.85);
        return Math.min(elasticity, 100);
    }

    private void drawHydrationDiagData(double value){
        XYChart.Series seriesHydDiag = new XYChart.Series();
        // The measured hydration is capped at 98.
        seriesHydDiag.getData().add(new XYChart.Data(xCategories[getXCategriesIndex()], Math.min(value, 98.0)));

        // Index 0 holds the average series, so an existing measured series at index 1 is replaced
        // and at most two remain.
        if(hydrationChart.getData().size() == 2) {
            hydrationChart.getData().remove(1);
        }
        hydrationChart.getData().addAll(seriesHydDiag);
    }

    private void drawElasticityDiagData(double elasticityValue){
        XYChart.Series seriesElaDiag = new XYChart.Series();
        seriesElaDiag.getData().add(new XYChart.Data(xCategories[getXCategriesIndex()], elasticityValue));

        if(hydrationChart.getData().size() == 2) {
            hydrationChart.getData().remove(1);
        }
        hydrationChart.getData().addAll(seriesElaDiag);
    }

    private int getXCategriesIndex() {
        // Age 35 gives 2 (30s). Ages outside 10 to 69 are placed in the nearest category.
        int index = (SharedData.getInstance().getAgeValue()/10) - 1;
        return Math.max(0, Math.min(index, xCategories.length - 1));
    }

    /**
     * Any mode other than Hydration draws elasticity. The stored result values are unboxed, so
     * they must be set before this call.
     */
    public void initView(String mode){
        ResourceBundle rb = SharedData.getInstance().getResourceBundle();
        if(mode.equals("Hydration"))
        {
            hydrationChart.titleProperty().setValue(rb.getString("Hydration"));
            drawHydrationAvgData(); // draw average data
            Double hydration = SharedData.getInstance().getHydrationResultValue();
            drawHydrationDiagData(hydration); //draw measure data
        }
        else
        {
            hydrationChart.titleProperty().setValue(rb.getString("Elasticity"));
            drawElasticityAvgData(); // draw average data
            Double elasticity = SharedData.getInstance().getElasticityResultValue();
            // The measured elasticity goes through the same age formula, with the raw value
            // truncated first, and is capped at 98 rather than 100. A value of 50 at age 35 gives
            // 50 * 1.0 * 0.85 = 42.5, so 42.
            int elasticityValue = (int)(elasticity.intValue() * ((170 - SharedData.getInstance().getAgeValue()*2)/100.0) * 0.85);
            drawElasticityDiagData(Math.min(elasticityValue, 98)); //draw measure data
        }
    }
}
