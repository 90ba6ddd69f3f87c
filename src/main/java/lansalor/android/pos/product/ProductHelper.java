/*
 * Offers a static multi-choice dialog listing one category's product samples, plus the listener
 * interface through which the samples ticked on OK are reported; the dialog is built on the
 * application's main activity rather than on a context the caller passes.
 */
package lansalor.android.pos.product;

import android.app.AlertDialog;
import android.content.DialogInterface;

import lansalor.android.pos.CSApplication;
import lansalor.android.pos.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class ProductHelper {

    /**
     * Lets the user tick, among one category's samples, those something applies to; appliedSamples
     * (null for none) start ticked. On OK every ticked sample is staged in samplesToAdd and every
     * unticked one in samplesToRemove, each taken out of the other set, and the ticked samples go
     * to the listener. Cancel changes nothing.
     */
    public static void showProductsDialogToApply(final List<ProductSample> samples,
                                                 List<ProductSample> appliedSamples,
                                                 final Set<ProductSample> samplesToAdd,
                                                 final Set<ProductSample> samplesToRemove,
                                                 final OnConfirmAppliedSamplesListener listener) {
        String[] names = new String[samples.size()];
        final boolean[] checked = new boolean[samples.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = samples.get(i).getName();
            // Ticks come from contains, so they follow ProductSample's equals; with a null
            // appliedSamples every box starts unticked.
            checked[i] = appliedSamples != null && appliedSamples.contains(samples.get(i));
        }
        new AlertDialog.Builder(CSApplication.getInstance().getMainActivity())
                .setMultiChoiceItems(names, checked, new DialogInterface.OnMultiChoiceClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                        // Keeps the array in step with each tap, since the OK handler reads its
                        // ticks from here.
                        checked[which] = isChecked;
                    }
                })
                .setPositiveButton(R.string.txt_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Keeps the same order as samples; with no samples the listener gets an
                        // empty list.
                        List<ProductSample> applied = new ArrayList<>();
                        for (int i = 0; i < checked.length; i++) {
                            ProductSample sample = samples.get(i);
                            if (checked[i]) {
                                applied.add(sample);
                                // A sample staged for removal by an earlier confirm and ticked now
                                // moves from samplesToRemove into samplesToAdd, so it ends up in
                                // only one of the two sets.
                                samplesToAdd.add(sample);
                                samplesToRemove.remove(sample);
                            } else {
                                samplesToRemove.add(sample);
                                samplesToAdd.remove(sample);
                            }
                        }
                        listener.OnConfirmAppliedSamples(applied);
                    }
                })
                .setNegativeButton(R.string.txt_cancel, null)
                .show();
    }

    public interface OnConfirmAppliedSamplesListener {
        void OnConfirmAppliedSamples(List<ProductSample> appliedSamples);
    }
}
