/*
 * Renders the membership status card. The constructor captures the membership flags and expiry
 * figures, and a composable extension reads them to pick one of three layouts. Permanent members
 * see a single validity line. Other members see the expiry date, the remaining days and a renew
 * button. Non-members see an upgrade message followed by three plan cards, built from the private
 * title and label helpers at the bottom of the file.
 */
package com.valrera.looklog.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

/**
 * All four values are fixed at construction and read directly during composition.
 * isPermanentMember, expireDate and daysLeft only affect the output when isMember is true.
 */
internal class MembershipCenterCardContent(
    private val isMember: Boolean,
    private val isPermanentMember: Boolean,
    private val expireDate: String,
    private val daysLeft: Int
) {
    /**
     * As an extension on ColumnScope, this can only be called inside a column's content lambda.
     * The body never uses the receiver and lays everything out in its own centred Column with 16dp
     * padding.
     */
    @Composable
    fun ColumnScope.Content() {
        Column(
            modifier = Modifier.padding(16.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // Both the heading text and its colour follow isMember alone, so members get the theme
            // primary colour and non-members get gray.
            Text(
                text = if (isMember) "您已经是尊贵的会员" else "您还不是会员",
                style = MaterialTheme.typography.headlineSmall,
                fontWeight = FontWeight.Bold,
                color = if (isMember) MaterialTheme.colorScheme.primary else Color.Gray
            )

            Spacer(modifier = Modifier.height(16.dp))

            // The member branch is decided first, so a non-member whose permanent flag is set
            // still gets the non-member layout.
            if (isMember) {
                // The permanent case hides the expiry fields entirely, so expireDate and daysLeft
                // are not shown and no renew button appears.
                if (isPermanentMember) {
                    // 永久会员显示
                    Text(
                        text = "永久有效",
                        style = MaterialTheme.typography.titleLarge,
                        color = MaterialTheme.colorScheme.primary
                    )
                } else {
                    // 普通会员显示到期信息
                    Text(
                        text = "到期日期：$expireDate",
                        style = MaterialTheme.typography.bodyLarge
                    )

                    Spacer(modifier = Modifier.height(8.dp))

                    // A daysLeft of 30 or fewer, including zero or negative values, switches to
                    // the fixed highlight colour. For example, 30 is highlighted while 31 uses the
                    // primary colour.
                    Text(
                        text = "剩余天数：$daysLeft 天",
                        style = MaterialTheme.typography.bodyLarge,
                        color = if (daysLeft <= 30) Color(0xFFFF9800) else MaterialTheme.colorScheme.primary
                    )

                    // Its 16dp top padding is what separates the full-width renew button from the
                    // remaining-days line, since no Spacer comes before it.
                    Button(
                        onClick = { },
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(top = 16.dp)
                    ) {
                        Text(text = "续费")
                    }
                }
            } else {
                // 非会员显示
                Text(
                    text = "升级到会员后，您可以添加无限数量的衣物，并解锁更多高级功能。",
                    style = MaterialTheme.typography.bodyLarge,
                    textAlign = TextAlign.Center
                )
                
                // This Spacer separates the message from the plan list. Inside the list,
                // spacedBy(16dp) provides the gaps between cards, so the cards need no Spacers of
                // their own.
                Spacer(modifier = Modifier.height(16.dp))

                // 会员套餐选项
                Column(
                    modifier = Modifier.fillMaxWidth(),
                    verticalArrangement = Arrangement.spacedBy(16.dp)
                ) {
                    // 月度会员选项
                    Card(
                        modifier = Modifier.fillMaxWidth(),
                    ) {
                        // Each plan card repeats the same structure: a bold title from a helper,
                        // the price in titleLarge and the primary colour, then a full-width button
                        // whose label comes from a matching helper.
                        Column(
                            modifier = Modifier.padding(16.dp),
                            horizontalAlignment = Alignment.CenterHorizontally
                        ) {
                            MonthlyPlanTitle()
                            // The prices are literal strings and are not computed from any value
                            // passed to the class.
                            Text(
                                text = "¥14.9 / 月",
                                style = MaterialTheme.typography.titleLarge,
                                color = MaterialTheme.colorScheme.primary
                            )
                            Button(
                                onClick = { },
                                enabled = false,
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .padding(top = 8.dp)
                            ) {
                                MonthlyPlanUpgradeLabel()
                            }
                        }
                    }

                    // 年度会员选项
                    Card(
                        modifier = Modifier.fillMaxWidth(),
                    ) {
                        Column(
                            modifier = Modifier.padding(16.dp),
                            horizontalAlignment = Alignment.CenterHorizontally
                        ) {
                            YearlyPlanTitle()
                            Text(
                                text = "¥108 / 年 (立省38%)",
                                style = MaterialTheme.typography.titleLarge,
                                color = MaterialTheme.colorScheme.primary
                            )
                            Button(
                                onClick = { },
                                enabled = false,
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .padding(top = 8.dp)
                            ) {
                                YearlyPlanUpgradeLabel()
                            }
                        }
                    }
                    // The third card uses the same layout as the monthly and yearly cards, but
                    // shows a one-off price instead of a per-period one.
                    Card(
                        modifier = Modifier.fillMaxWidth(),
                    ) {
                        Column(
                            modifier = Modifier.padding(16.dp),
                            horizontalAlignment = Alignment.CenterHorizontally
                        ) {
                            PermanentPlanTitle()
                            Text(
                                text = "¥188",
                                style = MaterialTheme.typography.titleLarge,
                                color = MaterialTheme.colorScheme.primary
                            )
                            Button(
                                onClick = { },
                                enabled = false,
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .padding(top = 8.dp)
                            ) {
                                PermanentPlanUpgradeLabel()
                            }
                        }
                    }

                }
            }
        }
    }

}

/**
 * These private top-level helpers give every plan title the same titleMedium bold style; the three
 * title functions differ only in their text.
 */
@Composable
private fun MonthlyPlanTitle() {
    Text(
        text = "月度会员",
        style = MaterialTheme.typography.titleMedium,
        fontWeight = FontWeight.Bold
    )
}

/**
 * Button labels use the plain Text defaults, so inside a Material3 Button they take on the
 * button's content colour and text style.
 */
@Composable
private fun MonthlyPlanUpgradeLabel() {
    Text(text = "升级为月度会员")
}

@Composable
private fun YearlyPlanTitle() {
    Text(
        text = "年度会员",
        style = MaterialTheme.typography.titleMedium,
        fontWeight = FontWeight.Bold
    )
}

@Composable
private fun YearlyPlanUpgradeLabel() {
    Text(text = "升级为年度会员")
}

@Composable
private fun PermanentPlanTitle() {
    Text(
        text = "永久会员",
        style = MaterialTheme.typography.titleMedium,
        fontWeight = FontWeight.Bold
    )
}

@Composable
private fun PermanentPlanUpgradeLabel() {
    Text(text = "升级为永久会员")
}
