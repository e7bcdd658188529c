package com.jaltebex.engine;

import javafx.application.Platform;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;

public class Worker {

    private ProgressBar progressBar;
    private Button button;
    private Label percentage;

    /**
     * настройка данных background worker-а
     * @param progressBar полоса прогресса
     * @param button кнопка запуска
     * @param percentage метка с процентами
     */
    public Worker(ProgressBar progressBar, Button button, Label percentage) {
        this.progressBar = progressBar;
        this.button = button;
        this.percentage = percentage;
    }

    /**
     * геттеры
     */
    public ProgressBar getProgressBar() {
        return progressBar;
    }
    public Button getPlayButton() {
        return button;
    }
    public Label getPercentage() {
        return percentage;
    }

    /**
     * отображает в gui данные прогресса процесса
     * @param perc доля выполнения процесса (0..1)
     */
    public void showProgress(double perc) {
        String progress = String.format("%.2f", perc*100) + " %";
        System.out.println(progress);
        Platform.runLater(() -> {
            getPercentage().setText(progress);
            getProgressBar().setProgress(perc);
        });
    }

}
